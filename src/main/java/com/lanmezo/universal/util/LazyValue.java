/*
 * Holds a value that the subclass's create() builds on the first get(), and that set() can
 * replace.
 */
package com.lanmezo.universal.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.atomic.AtomicReference;

public abstract class LazyValue<T> {

    @NonNull
    private final AtomicReference<T> value = new AtomicReference<>();

    public final @Nullable
    T get() {
        // Double-checked locking makes create() run once under contention; if it returns null,
        // each later get() calls it again.
        if (value.get() == null) {
            synchronized (value) {
                if (value.get() == null) {
                    value.set(create());
                }
            }
        }
        return value.get();
    }

    public void set(@Nullable T data) {
        value.set(data);
    }

    protected abstract @Nullable
    T create();
}
