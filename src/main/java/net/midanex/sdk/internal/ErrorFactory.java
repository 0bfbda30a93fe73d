package net.midanex.sdk.internal;

/**
 * Builds the exceptions that the SDK's argument checks throw; the caller throws the result.
 */
public final class ErrorFactory {

    private ErrorFactory() {
    }

    public static IllegalArgumentException illegalArgument(String message) {
        return new IllegalArgumentException(message);
    }

    public static IllegalStateException illegalState(String message) {
        return new IllegalStateException(message);
    }

    /**
     * A null argument gives a NullPointerException, as Rtcc's own null checks do.
     */
    public static NullPointerException nullArgument(String message) {
        return new NullPointerException(message);
    }
}
