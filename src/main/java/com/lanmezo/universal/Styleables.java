/*
 * Mirrors one styleable set from R: an int array of attribute ids and five ints that index into
 * that array.
 */
package com.lanmezo.universal;

/**
 * Styleable attribute sets of the SDK's custom views.
 */
public final class Styleables {
    /**
     * Pass this array to obtainStyledAttributes; the TypedArray returned keeps its order, so
     * getColor(universal_IndeterminateImageView_indeterminate_color, fallback) reads the slot at
     * that index. The field shares R's array rather than a copy.
     */
    public static final int[] universal_IndeterminateImageView = R.styleable.universal_IndeterminateImageView;
    public static final int universal_IndeterminateImageView_indeterminate_color = R.styleable.universal_IndeterminateImageView_indeterminate_color;
    public static final int universal_IndeterminateImageView_indeterminate_padding = R.styleable.universal_IndeterminateImageView_indeterminate_padding;
    public static final int universal_IndeterminateImageView_indeterminate_rotationDuration = R.styleable.universal_IndeterminateImageView_indeterminate_rotationDuration;
    public static final int universal_IndeterminateImageView_indeterminate_strokeWidth = R.styleable.universal_IndeterminateImageView_indeterminate_strokeWidth;
    public static final int universal_IndeterminateImageView_indeterminate_sweepDuration = R.styleable.universal_IndeterminateImageView_indeterminate_sweepDuration;

    private Styleables() {
    }
}
