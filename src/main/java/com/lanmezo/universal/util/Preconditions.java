package com.lanmezo.universal.util;

import androidx.annotation.Nullable;

/**
 * Argument checks.
 */
public final class Preconditions {

    private Preconditions() {
    }

    /**
     * Throws a NullPointerException with the message when the value is null, else returns it.
     */
    public static <T> T checkNotNull(@Nullable T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }
}
