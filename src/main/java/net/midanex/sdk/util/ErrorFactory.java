package net.midanex.sdk.util;

/**
 * The error factory of the call and data-channel modules; the shared factories come from
 * {@link net.midanex.sdk.internal.ErrorFactory}.
 */
public class ErrorFactory extends net.midanex.sdk.internal.ErrorFactory {

    protected ErrorFactory() {
    }

    /**
     * Every caller reports a missing required argument, so this is the null-argument error.
     */
    public static NullPointerException create(String message) {
        return new NullPointerException(message);
    }
}
