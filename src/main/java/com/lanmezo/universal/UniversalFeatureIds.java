/*
 * Mirrors ten R.bool feature flags and one colour id. Each field holds a resource id, never the
 * flag: the flag comes from Resources.getBoolean(id), so an app can turn a feature on or off by
 * overriding the bool resource of the same name.
 */
package com.lanmezo.universal;

/**
 * Feature bools of the SDK, and the notification colour.
 */
public final class UniversalFeatureIds {
    /**
     * Same R.color entry as ColorRes.universal_colorNotification, so both fields always hold one
     * value.
     */
    public static final int universal_colorNotification = R.color.universal_colorNotification;
    /**
     * The agent flag and the agent_notifications flag are separate resources; reading one says
     * nothing about the other.
     */
    public static final int universal_feature_agent = R.bool.universal_feature_agent;
    public static final int universal_feature_agent_notifications = R.bool.universal_feature_agent_notifications;
    public static final int universal_feature_auto_verify_app_links = R.bool.universal_feature_auto_verify_app_links;
    public static final int universal_feature_call_overlay = R.bool.universal_feature_call_overlay;
    public static final int universal_feature_deeplink = R.bool.universal_feature_deeplink;
    public static final int universal_feature_deeplink_scheme = R.bool.universal_feature_deeplink_scheme;
    public static final int universal_feature_deeplink_uri = R.bool.universal_feature_deeplink_uri;
    public static final int universal_feature_fcm = R.bool.universal_feature_fcm;
    public static final int universal_feature_loading_activity = R.bool.universal_feature_loading_activity;
    public static final int universal_feature_media_export = R.bool.universal_feature_media_export;

    private UniversalFeatureIds() {
    }
}
