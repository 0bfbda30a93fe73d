package com.lanmezo.universal;

/**
 * Integer resources of the SDK.
 */
public final class IntegerRes {
    public static final int universal_messages_max_input_length = R.integer.universal_messages_max_input_length;

    private IntegerRes() {
    }
}
