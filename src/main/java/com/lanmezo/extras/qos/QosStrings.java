/*
 * Mirrors four R.string ids of the QoS module under fixed names; each int is a resource id, not
 * text, so Resources.getString resolves it, and the channel id and the channel name are looked up
 * separately.
 */
package com.lanmezo.extras.qos;

/**
 * String resource ids used by AuditService's notification.
 */
public final class QosStrings {
    public static final int universal_extras_qos_notification_action_stop = R.string.universal_extras_qos_notification_action_stop;
    public static final int universal_extras_qos_notification_channel_id = R.string.universal_extras_qos_notification_channel_id;
    public static final int universal_extras_qos_notification_channel_name = R.string.universal_extras_qos_notification_channel_name;
    public static final int universal_extras_qos_notification_title = R.string.universal_extras_qos_notification_title;
}
