/*
 * Says whether an open database's tables are usable; false makes the runner rebuild them.
 */
package com.yandex.metrica.impl.store;

import android.database.sqlite.SQLiteDatabase;

public interface SchemaValidator {

    boolean isValid(SQLiteDatabase db);
}
