/*
 * Writes one untyped value into a SharedPreferences editor, choosing the put method by the value's
 * runtime type. It only stages the write: the caller must commit or apply the editor. A null value
 * matches no branch and is skipped.
 */
package com.sollelin.chronostimemaster.util.prefs;

import android.content.SharedPreferences;

public final class PreferenceWriter {

    private PreferenceWriter() {
    }

    // Writes the value with the put method of its type; a value of any other type is not written.
    public static void put(SharedPreferences.Editor editor, String key, Object value) {
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        }
    }
}
