package com.lanmezo.universal.internal.view;

/**
 * Small conversions for the views of the call screen.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * A percentage as a ratio, for example 100 gives 1.0 and 250 gives 2.5.
     */
    public static float percentToRatio(int percent) {
        return percent / 100f;
    }
}
