/*
 * Converts stored text to boxed numbers and gives null when the text does not parse:
 * toInteger("42") is 42, and toLong("1.5") is null.
 */
package com.yandex.metrica.impl.store;

import androidx.annotation.Nullable;

/**
 * Parses stored text, giving null when the text does not parse.
 */
final class ValueParser {

    private ValueParser() {
    }

    @Nullable
    static Integer toInteger(@Nullable String text) {
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Nullable
    static Long toLong(@Nullable String text) {
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Nullable
    static Float toFloat(@Nullable String text) {
        try {
            // Integer.valueOf and Long.valueOf throw NumberFormatException for null, but
            // Float.valueOf throws NullPointerException, so that is caught too.
            return Float.valueOf(text);
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }
}
