package net.midanex.sdk.check;

/**
 * The error factory of the meeting point module, see {@link net.midanex.sdk.util.ErrorFactory}.
 */
public class ErrorFactory extends net.midanex.sdk.util.ErrorFactory {

    protected ErrorFactory() {
    }
}
