/*
 * Base for values backed by one SharedPreferences key. Reading loads lazily through
 * LazyValue.create(), and set() updates the cached value and writes through the subclass's edit().
 */
package com.lanmezo.universal.util;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class Preference<T> extends LazyValue<T> {

    @NonNull
    protected final SharedPreferences preferences;
    @NonNull
    protected final String key;
    @Nullable
    protected final T defaultValue;

    protected Preference(@NonNull SharedPreferences preferences, @NonNull String key, @Nullable T defaultValue) {
        this.preferences = preferences;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public void set(@Nullable T data) {
        super.set(data);
        // apply() writes asynchronously, so the in-memory value is updated first and reads see it
        // at once.
        edit(preferences.edit(), data).apply();
    }

    @SuppressWarnings({"UnusedReturnValue", "unchecked"})
    public <P extends Preference<T>> P persist() {
        set(get());
        return (P) this;
    }

    @NonNull
    protected abstract SharedPreferences.Editor edit(@NonNull SharedPreferences.Editor edit, @Nullable T value);
}
