/*
 * Defines the key_value and permissions tables as lambdas the runner applies. LATEST builds them
 * on a fresh file, CLEANUP drops them before a rebuild, and VALIDATOR decides whether an open file
 * needs a rebuild.
 */
package com.yandex.metrica.impl.store;

import android.database.DatabaseUtils;

/**
 * The schema of the program's database, as the migrations and validator that DbMigrationRunner
 * takes.
 */
public final class DatabaseSchema {

    public static final String KEY_VALUE_TABLE = "key_value";
    public static final String PERMISSIONS_TABLE = "permissions";

    /**
     * Both first columns are PRIMARY KEY, so each key or permission name has at most one row.
     */
    static final Migration LATEST = db -> {
        db.execSQL("CREATE TABLE " + KEY_VALUE_TABLE
                + " (key TEXT PRIMARY KEY, value TEXT, type INTEGER)");
        db.execSQL("CREATE TABLE " + PERMISSIONS_TABLE
                + " (name TEXT PRIMARY KEY, granted INTEGER)");
    };

    static final Migration CLEANUP = db -> {
        // IF EXISTS lets cleanup run on a file where either table is already gone.
        db.execSQL("DROP TABLE IF EXISTS " + KEY_VALUE_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + PERMISSIONS_TABLE);
    };

    /**
     * Checks the key-value table alone: PermissionDao.clearPermissions drops the permissions table
     * on purpose, and a recreate would then wipe the stored values.
     */
    static final SchemaValidator VALIDATOR = db -> DatabaseUtils.queryNumEntries(db,
            "sqlite_master", "type = 'table' AND name = ?", new String[]{KEY_VALUE_TABLE}) > 0;

    private DatabaseSchema() {
    }
}
