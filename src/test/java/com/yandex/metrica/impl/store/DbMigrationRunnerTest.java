/*
 * Checks DbMigrationRunner's choices with migrations that only record their names, then compares
 * the recorded order. Missed versions run in key order. A failing step, a downgrade or a validator
 * answering false each lead to cleanup followed by latest. The last test goes through
 * ContextDatabaseHolder and shows a dropped table coming back when the file is reopened.
 */
package com.yandex.metrica.impl.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbMigrationRunnerTest {

    /**
     * Names of the migrations that ran, in call order; every runner in a test shares it, so the
     * cases in one test clear it between steps.
     */
    private final List<String> ran = new ArrayList<>();
    private final SQLiteDatabase db = SQLiteDatabase.create(null);

    private Migration recording(String name) {
        return database -> ran.add(name);
    }

    private DbMigrationRunner runner(SparseArray<Migration> versions, boolean valid) {
        return new DbMigrationRunner.Factory().create("test", recording("latest"),
                recording("cleanup"), versions, database -> valid);
    }

    @Test
    public void upgradeRunsTheMissedVersionsInOrder() {
        SparseArray<Migration> versions = new SparseArray<>();
        versions.put(1, recording("v1"));
        versions.put(2, recording("v2"));
        versions.put(4, recording("v4"));
        versions.put(5, recording("v5"));
        // From 1 to 4, only keys above 1 and up to 4 run: 1 is already applied, 5 lies past the
        // target and 3 has no entry, which gives v2 then v4.
        runner(versions, true).upgrade(db, 1, 4);
        assertEquals(Arrays.asList("v2", "v4"), ran);
    }

    @Test
    public void brokenUpgradeDowngradeOrInvalidSchemaIsRecreated() {
        List<String> recreated = Arrays.asList("cleanup", "latest");
        SparseArray<Migration> versions = new SparseArray<>();
        versions.put(2, database -> {
            throw new IllegalStateException("broken");
        });
        versions.put(3, recording("v3"));
        // v2 throws, yet upgrade returns normally; v3 never runs, and the tables are rebuilt
        // instead.
        runner(versions, true).upgrade(db, 1, 3);
        assertEquals(recreated, ran);

        ran.clear();
        runner(new SparseArray<>(), true).upgrade(db, 3, 2);
        assertEquals(recreated, ran);

        ran.clear();
        runner(new SparseArray<>(), false).upgrade(db, 1, 2);
        assertEquals(recreated, ran);

        ran.clear();
        runner(new SparseArray<>(), false).ensureSchema(db);
        assertEquals(recreated, ran);

        ran.clear();
        runner(new SparseArray<>(), true).ensureSchema(db);
        assertTrue(ran.isEmpty());
    }

    @Test
    public void droppedKeyValueTableIsRecreatedOnTheNextOpen() {
        ContextDatabaseHolder holder = new ContextDatabaseHolder(KeyValueDbStorageTest.appContext());
        SQLiteDatabase database = holder.getDatabase();
        database.execSQL("DROP TABLE " + DatabaseSchema.KEY_VALUE_TABLE);
        // This release brings the count to zero and closes the file, so the next getDatabase
        // reopens it and onOpen's schema check rebuilds the dropped table.
        holder.releaseDatabase(database);

        database = holder.getDatabase();
        assertTrue(DatabaseSchema.VALIDATOR.isValid(database));
        holder.releaseDatabase(database);
    }
}
