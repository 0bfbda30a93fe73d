package com.lanmezo.universal;

/**
 * Style resources of the SDK.
 */
public final class StyleRes {
    public static final int universal_Theme = R.style.universal_Theme;

    private StyleRes() {
    }
}
