/*
 * Shares one database file among callers through SQLiteOpenHelper and a use count. Every helper
 * callback goes to a DbMigrationRunner: onCreate builds the latest schema, onUpgrade and
 * onDowngrade both call upgrade, and onOpen checks the schema on each open. Both methods are
 * synchronized, so the count and the open or close move together. At zero the file closes, and the
 * next getDatabase reopens it and runs onOpen again.
 */
package com.yandex.metrica.impl.store;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

/**
 * Opens the program's database file and closes it when the last database that it handed out is
 * given back.
 */
class ContextDatabaseHolder implements DatabaseHolder {

    private static final String DATABASE_NAME = "store.db";
    private static final int DATABASE_VERSION = 1;

    private final SQLiteOpenHelper helper;
    /**
     * Databases given out and not yet released; two gets make it 2, the first release 1, and the
     * second 0, which closes the file.
     */
    private int handedOut;

    ContextDatabaseHolder(AppContext appContext) {
        final DbMigrationRunner runner = new DbMigrationRunner.Factory().create(
                DATABASE_NAME,
                DatabaseSchema.LATEST,
                DatabaseSchema.CLEANUP,
                new SparseArray<Migration>(),
                DatabaseSchema.VALIDATOR
        );
        helper = new SQLiteOpenHelper(appContext.getContext(), DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                runner.createSchema(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                runner.upgrade(db, oldVersion, newVersion);
            }

            @Override
            public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Overridden because the helper's default throws on a downgrade; the runner's
                // upgrade rebuilds the tables when oldVersion is higher, as DbMigrationRunnerTest
                // expects.
                runner.upgrade(db, oldVersion, newVersion);
            }

            @Override
            public void onOpen(SQLiteDatabase db) {
                runner.ensureSchema(db);
            }
        };
    }

    @Override
    public synchronized SQLiteDatabase getDatabase() {
        SQLiteDatabase database = helper.getWritableDatabase();
        handedOut++;
        return database;
    }

    @Override
    public synchronized void releaseDatabase(SQLiteDatabase database) {
        // Null is not counted, matching a getDatabase that threw before it could increment.
        if (database != null && --handedOut == 0) {
            helper.close();
        }
    }
}
