/*
 * Tests PermissionDao against rows inserted straight into the permissions table, and checks its
 * null result when there are none. Clearing is checked next to a stored value, because the clear
 * drops the permissions table and the value must still load afterwards.
 */
package com.yandex.metrica.impl.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PermissionDaoTest {

    @Test
    public void readsEachStoredPermissionState() {
        AppContext appContext = KeyValueDbStorageTest.appContext();
        ContextDatabaseHolder holder = new ContextDatabaseHolder(appContext);
        SQLiteDatabase db = holder.getDatabase();
        String insert = "INSERT INTO " + DatabaseSchema.PERMISSIONS_TABLE + " (name, granted) VALUES (?, ?)";
        db.execSQL(insert, new Object[]{"android.permission.READ_PHONE_STATE", 1});
        db.execSQL(insert, new Object[]{"android.permission.ACCESS_FINE_LOCATION", 0});
        // Only 1 counts as granted: the expected map gives false both for 0 and for 2.
        db.execSQL(insert, new Object[]{"other", 2});
        holder.releaseDatabase(db);

        List<PermissionState> states =
                new PermissionDao(appContext, DatabaseSchema.PERMISSIONS_TABLE).getPermissions();
        // Compared as a map because the list's order is not asserted.
        Map<String, Boolean> granted = new HashMap<>();
        for (PermissionState state : states) {
            granted.put(state.name, state.granted);
        }
        Map<String, Boolean> expected = new HashMap<>();
        expected.put("android.permission.READ_PHONE_STATE", true);
        expected.put("android.permission.ACCESS_FINE_LOCATION", false);
        expected.put("other", false);
        assertEquals(expected, granted);
    }

    @Test
    public void emptyOrClearedTableGivesNullAndKeepsStoredValues() throws Exception {
        AppContext appContext = KeyValueDbStorageTest.appContext();
        new KeyValueDbStorage(appContext, DatabaseSchema.KEY_VALUE_TABLE).putString("kept", "yes");
        // Waits until the kept row is in the table before the permissions table is dropped.
        KeyValueDbStorageTest.awaitRows(appContext, 1);
        PermissionDao dao = new PermissionDao(appContext, DatabaseSchema.PERMISSIONS_TABLE);
        // An empty table yields null, not an empty list.
        assertNull(dao.getPermissions());

        dao.clearPermissions();
        assertNull(dao.getPermissions());
        // The validator looks only at key_value, so the open after the drop keeps this row instead
        // of rebuilding both tables.
        assertEquals("yes", new KeyValueDbStorage(appContext, DatabaseSchema.KEY_VALUE_TABLE)
                .getString("kept", null));
    }
}
