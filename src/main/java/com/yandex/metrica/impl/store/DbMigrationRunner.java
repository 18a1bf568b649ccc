/*
 * Keeps a SQLite schema in step with its expected version using four parts: a migration that
 * builds the latest schema, a cleanup migration that drops it, per-version step migrations keyed
 * by target version, and a validator. createSchema builds from scratch, upgrade applies the
 * missing steps, and ensureSchema checks an existing database. A failed step, a downgrade or a
 * failed validation makes the runner rebuild the schema by running cleanup and then the latest
 * migration. Exceptions from migrations are swallowed, so a failed migration never reaches the
 * caller.
 */
package com.yandex.metrica.impl.store;

import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

public class DbMigrationRunner {

    private final String name;
    private final Migration latestMigration;
    private final Migration cleanupMigration;
    private final SparseArray<Migration> versionMigrations;
    private final SchemaValidator validator;

    private DbMigrationRunner(String name,
                              Migration latestMigration,
                              Migration cleanupMigration,
                              SparseArray<Migration> versionMigrations,
                              SchemaValidator validator) {
        this.name = name;
        this.latestMigration = latestMigration;
        this.cleanupMigration = cleanupMigration;
        this.versionMigrations = versionMigrations;
        this.validator = validator;
    }

    /**
     * Rebuilds only when a validator is present and reports the schema invalid; any exception,
     * including one from the validator, is swallowed and leaves the database as it is.
     */
    public void ensureSchema(SQLiteDatabase db) {
        try {
            // Ensure schema satisfies the version
            if (validator != null && !validator.isValid(db)) {
                // Database is broken, recreate it
                recreateSchema(db);
            }
        } catch (Throwable e) {
            //Empty catch
        }
    }

    public void createSchema(SQLiteDatabase db) {
        // Create scheme for the latest version
        executeMigration(latestMigration, db);
    }

    @VisibleForTesting
    void executeMigration(Migration migration, SQLiteDatabase db) {
        try {
            migration.execute(db);
        } catch (Throwable e) {
            //Empty catch
        }
    }

    public void upgrade(SQLiteDatabase db,
                        int oldVersion,
                        final int newVersion) {

        // If down grade happened, we can't apply migration, need to recreate
        boolean shouldRecreate = newVersion <= oldVersion;

        // An equal old and new version also counts as a downgrade here, since the test is
        // newVersion <= oldVersion, and leads to a rebuild.
        if (!shouldRecreate) {
            // Iterate through only missed version range
            int version = oldVersion + 1;
            // Runs the steps from oldVersion+1 through newVersion in order; for example, 3 to 5
            // runs the migrations stored under 4 and 5, and a version with no entry is skipped.
            while (version <= newVersion) {
                try {
                    Migration migration = versionMigrations.get(version);
                    if (migration != null) {
                        // Execute migration
                        migration.execute(db);
                    }
                    version++;
                } catch (Throwable e) {
                    //Empty catch
                    shouldRecreate = true;
                    // A failing step stops the loop, so later steps are not run, and the schema is
                    // marked for a full rebuild instead.
                    break;
                }

            }
        }
        // Ensure schema is satisfied the version
        shouldRecreate |= !validator.isValid(db);

        // The validator result is combined in above even after every step succeeded, so a schema
        // it rejects is rebuilt as well.
        if (shouldRecreate) {
            recreateSchema(db);
        }
    }

    @VisibleForTesting
    void recreateSchema(SQLiteDatabase db) {
        // Drop all tables and recreate them
        executeMigrationQuietly(cleanupMigration, db);
        // Cleanup runs first so that the latest migration starts from a dropped schema; a cleanup
        // failure is ignored and creation is still attempted.
        executeMigration(latestMigration, db);
    }


    private void executeMigrationQuietly(Migration migration, SQLiteDatabase db) {
        try {
            migration.execute(db);
        } catch (Throwable e) {
            //Empty catch
        }
    }

    public static class Factory {

        /**
         * Passes its arguments unchanged to the private constructor, which is the only way to
         * build a runner outside this class.
         */
        public DbMigrationRunner create(@NonNull String name,
                                        @NonNull Migration latestMigration,
                                        @NonNull Migration cleanupMigration,
                                        @NonNull SparseArray<Migration> versionMigrations,
                                        @NonNull SchemaValidator validator) {
            return new DbMigrationRunner(
                    name,
                    latestMigration,
                    cleanupMigration,
                    versionMigrations,
                    validator
            );
        }
    }
}
