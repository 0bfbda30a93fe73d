package com.lanmezo.extras.qos;

/**
 * Drawable resource ids used by AuditService's notification (pinned to the values of
 * QosDrawableResourceIds).
 */
public final class QosDrawables {
    public static final int universal_extras_qos_ic_close_black_24dp = R.drawable.universal_extras_qos_ic_close_black_24dp;
    public static final int universal_extras_qos_ic_network_check_white_24dp = R.drawable.universal_extras_qos_ic_network_check_white_24dp;
}
