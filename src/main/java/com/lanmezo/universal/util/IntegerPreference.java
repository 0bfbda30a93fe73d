/*
 * Stores a nullable Integer under one SharedPreferences key, where null removes the key and an
 * absent key reads back as the default.
 */
package com.lanmezo.universal.util;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class IntegerPreference extends Preference<Integer> {
    public IntegerPreference(@NonNull SharedPreferences preferences, @NonNull String key, @Nullable Integer defaultValue) {
        super(preferences, key, defaultValue);
    }

    @NonNull
    @Override
    protected SharedPreferences.Editor edit(@NonNull SharedPreferences.Editor edit, @Nullable Integer value) {
        if (value == null) {
            return edit.remove(key);
        }
        return edit.putInt(key, value);
    }

    @Override
    protected @Nullable
    Integer create() {
        if (preferences.contains(key)) {
            // The key exists, so the stored int is returned; the 0 fallback only avoids unboxing a
            // null default.
            return preferences.getInt(key, defaultValue == null ? 0 : defaultValue);
        }
        return defaultValue;
    }
}
