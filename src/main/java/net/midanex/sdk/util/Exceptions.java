package net.midanex.sdk.util;

/**
 * The error factory of the audio module, see {@link ErrorFactory}.
 */
public final class Exceptions extends ErrorFactory {

    private Exceptions() {
    }
}
