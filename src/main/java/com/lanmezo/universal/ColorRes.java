package com.lanmezo.universal;

/**
 * Colour resources of the SDK (read with ContextCompat.getColor / getColorStateList).
 */
public final class ColorRes {
    public static final int universal_colorCallButtonTint = R.color.universal_colorCallButtonTint;
    public static final int universal_colorNotification = R.color.universal_colorNotification;
    public static final int universal_messages_outgoing_text = R.color.universal_messages_outgoing_text;

    private ColorRes() {
    }
}
