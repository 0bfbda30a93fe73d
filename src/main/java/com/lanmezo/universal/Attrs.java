package com.lanmezo.universal;

/**
 * Theme attributes read by the SDK.
 */
public final class Attrs {
    public static final int colorAccent = R.attr.colorAccent;

    private Attrs() {
    }
}
