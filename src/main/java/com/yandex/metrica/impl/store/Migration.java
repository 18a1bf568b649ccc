/*
 * One schema change, run on an open database during create, upgrade or cleanup.
 */
package com.yandex.metrica.impl.store;

import android.database.sqlite.SQLiteDatabase;

public interface Migration {

    void execute(SQLiteDatabase db);
}
