package com.lanmezo.universal.preferences;

import android.content.SharedPreferences;

import com.lanmezo.universal.util.StringPreference;

/**
 * A string preference with no default: get() is null until a value is set, and set(null) removes
 * the key.
 */
public class PreferenceValue extends StringPreference {

    public PreferenceValue(SharedPreferences preferences, String key) {
        super(preferences, key, null);
    }
}
