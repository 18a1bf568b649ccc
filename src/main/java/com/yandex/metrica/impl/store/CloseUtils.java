/*
 * Cleanup helpers that accept null and swallow any Throwable, so a failing close in a finally
 * block neither replaces the exception already in flight nor stops the steps after it.
 */
package com.yandex.metrica.impl.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.Nullable;

/**
 * Closing steps that take null and swallow a failure, for use in finally blocks.
 */
final class CloseUtils {

    private CloseUtils() {
    }

    static void closeCursor(@Nullable Cursor cursor) {
        try {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable e) {
            //Empty catch
        }
    }

    /**
     * Also called when beginTransaction never ran.
     */
    static void endTransaction(@Nullable SQLiteDatabase database) {
        try {
            if (database != null) {
                // Commits only if setTransactionSuccessful was called first; otherwise the
                // transaction's changes are rolled back.
                database.endTransaction();
            }
        } catch (Throwable e) {
            //Empty catch
        }
    }
}
