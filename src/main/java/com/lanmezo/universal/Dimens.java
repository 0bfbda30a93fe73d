package com.lanmezo.universal;

/**
 * Dimension resources of the SDK.
 */
public final class Dimens {
    public static final int universal_thumbnail_radius = R.dimen.universal_thumbnail_radius;

    private Dimens() {
    }
}
