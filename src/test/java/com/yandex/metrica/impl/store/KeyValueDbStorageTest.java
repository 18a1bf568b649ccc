/*
 * Tests that values written through KeyValueDbStorage reach the key_value table and come back in a
 * new storage, and that rows placed straight into the table are read by their type code. The row
 * counts expect the table to start empty in each test. Writes land on a writer thread, so the
 * tests poll the table with awaitRows before they open a new storage or check what was left.
 */
package com.yandex.metrica.impl.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyValueDbStorageTest {

    static AppContext appContext() {
        return new AppContext(RuntimeEnvironment.getApplication());
    }

    /**
     * Waits until the writer thread has left this many rows in the key-value table.
     */
    static void awaitRows(AppContext appContext, long rows) throws InterruptedException {
        // A holder of its own: its count returns to zero after each poll, so its file is closed
        // between tries.
        ContextDatabaseHolder holder = new ContextDatabaseHolder(appContext);
        // Up to 100 tries 50 ms apart, about five seconds, before the test fails.
        for (int i = 0; i < 100; i++) {
            SQLiteDatabase db = holder.getDatabase();
            long count = DatabaseUtils.queryNumEntries(db, DatabaseSchema.KEY_VALUE_TABLE);
            holder.releaseDatabase(db);
            if (count == rows) {
                return;
            }
            Thread.sleep(50);
        }
        fail("the writer did not leave " + rows + " rows");
    }

    @Test
    public void savedValuesAreLoadedByANewStorage() throws Exception {
        AppContext appContext = appContext();
        KeyValueDbStorage storage = new KeyValueDbStorage(appContext, DatabaseSchema.KEY_VALUE_TABLE);
        storage.putString("name", "store").putInt("count", 42).putLong("time", 1234567890123L)
                .putBoolean("flag", true);
        awaitRows(appContext, 4);
        storage.remove("flag");
        // contains is already false here, without waiting for the row to leave the table; the next
        // line waits for that.
        assertFalse(storage.contains("flag"));
        awaitRows(appContext, 3);

        KeyValueDbStorage restarted = new KeyValueDbStorage(appContext, DatabaseSchema.KEY_VALUE_TABLE);
        assertEquals("store", restarted.getString("name", null));
        assertEquals(42, restarted.getInt("count", 0));
        assertEquals(1234567890123L, restarted.getLong("time", 0));
        assertFalse(restarted.contains("flag"));
        // There is no row for flag, so the default true comes back.
        assertTrue(restarted.getBoolean("flag", true));
        // time was stored as a long, so asking for it as an int gives the default.
        assertEquals(-1, restarted.getInt("time", -1));
    }

    @Test
    public void rowsThatDoNotParseForTheirTypeGiveTheDefault() {
        AppContext appContext = appContext();
        ContextDatabaseHolder holder = new ContextDatabaseHolder(appContext);
        SQLiteDatabase db = holder.getDatabase();
        String insert = "INSERT INTO " + DatabaseSchema.KEY_VALUE_TABLE + " (key, value, type) VALUES (?, ?, ?)";
        // The type codes used here are 1 for booleans, 2 for ints and 3 for longs; each of the
        // first three rows holds text its type cannot use.
        db.execSQL(insert, new Object[]{"int", "abc", 2});
        db.execSQL(insert, new Object[]{"long", "1.5", 3});
        db.execSQL(insert, new Object[]{"bool", "yes", 1});
        db.execSQL(insert, new Object[]{"unknown", "x", 9});
        db.execSQL(insert, new Object[]{"good", "false", 1});
        holder.releaseDatabase(db);

        KeyValueDbStorage storage = new KeyValueDbStorage(appContext, DatabaseSchema.KEY_VALUE_TABLE);
        assertEquals(7, storage.getInt("int", 7));
        assertEquals(7L, storage.getLong("long", 7L));
        assertTrue(storage.getBoolean("bool", true));
        // Type 9 matches no kind, so the storage does not report the key at all.
        assertFalse(storage.contains("unknown"));
        assertFalse(storage.getBoolean("good", true));
    }
}
