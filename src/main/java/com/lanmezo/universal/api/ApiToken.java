package com.lanmezo.universal.api;

/**
 * Value of the X-Authorization header (a call reference or a session token), sent as it is:
 * Retrofit writes toString(), and a null value sends no header.
 */
public final class ApiToken {

    private final String value;

    private ApiToken(String value) {
        this.value = value;
    }

    public static ApiToken from(String value) {
        return new ApiToken(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
