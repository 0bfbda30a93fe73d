package com.lanmezo.universal.api;

/**
 * Value of an authorization header (the agent token or a call reference), sent as it is: Retrofit
 * writes toString(), and a null value sends no header.
 */
public final class AuthHash {

    private final String value;

    private AuthHash(String value) {
        this.value = value;
    }

    public static AuthHash from(String value) {
        return new AuthHash(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
