/*
 * Carries the Android Context into the store's classes; ContextDatabaseHolder reads it through
 * getContext to open the database file.
 */
package com.yandex.metrica.impl.store;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Holds the app's Context, which the store's public constructors take.
 */
public class AppContext {

    @NonNull
    private final Context context;

    public AppContext(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    public Context getContext() {
        return context;
    }
}
