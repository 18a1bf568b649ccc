/*
 * Lending contract for the database: each getDatabase is paired with one releaseDatabase given its
 * result, which lets the holder close the file once nothing is lent.
 */
package com.yandex.metrica.impl.store;

import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.Nullable;

/**
 * Hands out the database and takes it back when the caller is done with it.
 */
public interface DatabaseHolder {

    @Nullable
    SQLiteDatabase getDatabase();

    /**
     * Takes null when getDatabase failed.
     */
    void releaseDatabase(@Nullable SQLiteDatabase database);
}
