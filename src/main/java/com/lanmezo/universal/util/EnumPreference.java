/*
 * Persists an enum preference by its constant name and converts it back with Enum.valueOf, falling
 * back to the default for absent or unrecognised names.
 */
package com.lanmezo.universal.util;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class EnumPreference<T extends Enum<T>> extends Preference<T> {

    @NonNull
    private final Class<T> enumClass;

    public EnumPreference(@NonNull SharedPreferences preferences, @NonNull String key, @NonNull Class<T> enumClass, @NonNull T defaultValue) {
        super(preferences, key, defaultValue);
        this.enumClass = enumClass;
    }

    @NonNull
    @Override
    protected SharedPreferences.Editor edit(@NonNull SharedPreferences.Editor edit, @Nullable T value) {
        // name() is stored rather than the ordinal, so reordering constants keeps saved values
        // valid, while renaming one makes the old value fall back to the default.
        return edit.putString(key, value == null ? null : value.name());
    }

    @Override
    protected @Nullable
    T create() {
        if (preferences.contains(key)) {
            final String enumName = preferences.getString(key, String.valueOf(defaultValue));
            try {
                return Enum.valueOf(enumClass, enumName);
            } catch (Exception ignored) {
            }
        }
        return defaultValue;
    }
}
