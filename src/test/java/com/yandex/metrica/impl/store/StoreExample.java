/*
 * Runnable example of the store. It writes three values, waits until the writer thread has saved
 * them, then reads them back through a new storage and prints them. Finally it inserts one
 * permission row directly and prints what PermissionDao reports.
 */
package com.yandex.metrica.impl.store;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example, run under Robolectric with the application as its Context:
 * mvn -q test -Dtest=StoreExample
 */
@RunWith(RobolectricTestRunner.class)
public class StoreExample {

    @Test
    public void run() throws Exception {
        AppContext appContext = KeyValueDbStorageTest.appContext();
        new KeyValueDbStorage(appContext, DatabaseSchema.KEY_VALUE_TABLE)
                .putString("user", "alice").putInt("launches", 3).putBoolean("onboarded", true);
        // The second storage reads what is in the table, hence the wait for all three rows.
        KeyValueDbStorageTest.awaitRows(appContext, 3);

        KeyValueDbStorage storage = new KeyValueDbStorage(appContext, DatabaseSchema.KEY_VALUE_TABLE);
        System.out.println("user = " + storage.getString("user", null));
        System.out.println("launches = " + storage.getInt("launches", 0));
        System.out.println("onboarded = " + storage.getBoolean("onboarded", false));

        // Permission rows are what an earlier version of the program left in the database.
        ContextDatabaseHolder holder = new ContextDatabaseHolder(appContext);
        SQLiteDatabase db = holder.getDatabase();
        db.execSQL("INSERT INTO " + DatabaseSchema.PERMISSIONS_TABLE + " (name, granted) VALUES (?, ?)",
                new Object[]{"android.permission.ACCESS_FINE_LOCATION", 1});
        holder.releaseDatabase(db);
        // The row inserted above makes getPermissions return a list; on an empty table it returns
        // null, as PermissionDaoTest expects.
        for (PermissionState state : new PermissionDao(appContext, DatabaseSchema.PERMISSIONS_TABLE).getPermissions()) {
            System.out.println("permission " + state.name + " granted = " + state.granted);
        }
    }
}
