package com.lanmezo.extras.qos;

/**
 * Color resource ids used by AuditService's notification.
 */
public final class QosColors {
    public static final int universal_colorNotification = R.color.universal_colorNotification;
}
