/*
 * Reads and clears stored permission states in a SQLite table through a database holder.
 * getPermissions turns each row into a PermissionState, and clearPermissions drops the table; both
 * get the database from the holder and release it in finally.
 */
package com.yandex.metrica.impl.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;

public class PermissionDao {

    @NonNull
    private final DatabaseHolder databaseHolder;

    @NonNull
    private String tableName;

    public PermissionDao(AppContext appContext,
                         @NonNull String tableName) {
        this(new ContextDatabaseHolder(appContext), tableName);
    }

    @VisibleForTesting
    PermissionDao(@NonNull DatabaseHolder databaseHolder, @NonNull String tableName) {
        this.databaseHolder = databaseHolder;
        this.tableName = tableName;
    }

    /**
     * Returns null, not an empty list, when the database is unavailable, the table has no rows or
     * any error occurs, so a non-null result always has at least one entry. A row counts as
     * granted only when its granted column equals 1; 0 or 2, for example, reads as not granted.
     */
    @Nullable
    public List<PermissionState> getPermissions() {
        Cursor cursor = null;
        SQLiteDatabase database = null;
        try {
            database = databaseHolder.getDatabase();
            if (database != null) {
                cursor = database.query(tableName, null, null, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    List<PermissionState> permissions = new ArrayList<>();
                    do {
                        int nameIndex = cursor.getColumnIndex("name");
                        int grantedIndex = cursor.getColumnIndex("granted");
                        permissions.add(
                                new PermissionState(cursor.getString(nameIndex), cursor.getLong(grantedIndex) == 1)
                        );
                    } while (cursor.moveToNext());
                    return permissions;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } catch (Throwable e) {
            return null;
        } finally {
            databaseHolder.releaseDatabase(database);
            CloseUtils.closeCursor(cursor);
        }
    }

    public void clearPermissions() {
        SQLiteDatabase database = null;
        try {
            database = databaseHolder.getDatabase();
            if (database != null) {
                // Drops the table itself rather than deleting its rows, so later queries on it
                // fail and getPermissions returns null.
                database.execSQL("DROP TABLE IF EXISTS " + tableName);
            }
        } catch (Throwable e) {
            // Do nothing
        } finally {
            databaseHolder.releaseDatabase(database);
        }
    }

}
