package com.lanmezo.extras.qos;

/**
 * Id resources; the notification id of AuditService's foreground notification.
 */
public final class QosIds {
    public static final int universal_extras_qos_notification_id = R.id.universal_extras_qos_notification_id;
}
