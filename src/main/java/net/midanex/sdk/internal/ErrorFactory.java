package net.midanex.sdk.internal;

/**
 * Builds the exceptions that the SDK's argument checks throw; the caller throws the result.
 * util.ErrorFactory, check.ErrorFactory and util.Exceptions extend this class.
 */
public class ErrorFactory {

    protected ErrorFactory() {
    }

    public static IllegalArgumentException illegalArgument(String message) {
        return new IllegalArgumentException(message);
    }

    /**
     * For a message already built with String.format.
     */
    public static IllegalArgumentException illegalArgumentFormatted(String message) {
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
