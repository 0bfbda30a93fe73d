/*
 * Stores a nullable Boolean under one SharedPreferences key, where null removes the key and an
 * absent key reads back as the default.
 */
package com.lanmezo.universal.util;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class BooleanPreference extends Preference<Boolean> {
    public BooleanPreference(@NonNull SharedPreferences preferences, @NonNull String key, @Nullable Boolean defaultValue) {
        super(preferences, key, defaultValue);
    }

    @NonNull
    @Override
    protected SharedPreferences.Editor edit(@NonNull SharedPreferences.Editor edit, @Nullable Boolean value) {
        // Null removes the entry, so a later create() finds no key and returns defaultValue.
        if (value == null) {
            return edit.remove(key);
        }
        return edit.putBoolean(key, value);
    }

    @Override
    protected @Nullable
    Boolean create() {
        if (preferences.contains(key)) {
            // The key exists, so the stored value wins; the false fallback only keeps a null
            // default from failing on unboxing.
            return preferences.getBoolean(key, defaultValue == null ? false : defaultValue);
        }
        return defaultValue;
    }
}
