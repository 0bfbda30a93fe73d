/*
 * Stores a nullable String preference; getString returns the default when the key is absent.
 */
package com.lanmezo.universal.util;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class StringPreference extends Preference<String> {

    public StringPreference(@NonNull SharedPreferences preferences, @NonNull String key, @Nullable String defaultValue) {
        super(preferences, key, defaultValue);
    }

    @NonNull
    @Override
    protected SharedPreferences.Editor edit(@NonNull SharedPreferences.Editor edit, String value) {
        // On Android, putString with null acts like remove, so null and absent read back the same.
        return edit.putString(key, value);
    }

    @Override
    protected @Nullable
    String create() {
        return preferences.getString(key, defaultValue);
    }
}
