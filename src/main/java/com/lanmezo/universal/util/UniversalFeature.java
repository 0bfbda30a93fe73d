/*
 * Lists SDK features whose on/off state is read from boolean resources. isEnabled reads the
 * resource, and describe formats a log line with the feature's key. checkRequirements checks
 * feature combinations: agent without FCM only logs a warning. Agent notifications without agent,
 * or FCM without a sender id, throw RuntimeException.
 */
package com.lanmezo.universal.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.BoolRes;
import androidx.annotation.NonNull;

import com.lanmezo.universal.ReportStrings;
import com.lanmezo.universal.UniversalFeatureIds;
import com.lanmezo.universal.UniversalSdk;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public enum UniversalFeature {
    DEEPLINK(UniversalFeatureIds.universal_feature_deeplink, "universal_feature_deeplink"),
    DEEPLINK_SCHEME(UniversalFeatureIds.universal_feature_deeplink_scheme, "universal_feature_deeplink_scheme"),
    DEEPLINK_URI(UniversalFeatureIds.universal_feature_deeplink_uri, "universal_feature_deeplink_uri"),
    LOADING_ACTIVITY(UniversalFeatureIds.universal_feature_loading_activity, "universal_feature_loading_activity"),
    AGENT(UniversalFeatureIds.universal_feature_agent, "universal_feature_agent"),
    AGENT_NOTIFICATIONS(UniversalFeatureIds.universal_feature_agent_notifications, "universal_feature_agent_notifications"),
    AUTO_VERIFY_APP_LINKS(UniversalFeatureIds.universal_feature_auto_verify_app_links, "universal_feature_auto_verify_app_links"),
    FCM(UniversalFeatureIds.universal_feature_fcm, "universal_feature_fcm"),
    MEDIA_EXPORT(UniversalFeatureIds.universal_feature_media_export, "universal_feature_media_export"),
    CALL_OVERLAY(UniversalFeatureIds.universal_feature_call_overlay, "universal_feature_call_overlay");

    /**
     * The boolean resource id is read at call time, so the result follows the current resource
     * configuration.
     */
    private final int resId;
    /**
     * The key is used only in describe output.
     */
    private final String key;

    UniversalFeature(@BoolRes int resId, String key) {
        this.resId = resId;
        this.key = key;
    }

    /**
     * Throws Resources.NotFoundException if the id has no boolean resource.
     */
    public boolean isEnabled(@NonNull Context context) {
        return context.getResources().getBoolean(resId);
    }

    @NonNull
    public String describe(@NonNull Context context) {
        boolean enabled = isEnabled(context);
        // Example: with FCM disabled this gives "Feature [universal_feature_fcm] is disabled".
        return String.format("Feature [%s] is %s", key, enabled ? "enabled" : "disabled");
    }

    public static void checkRequirements(@NonNull Context context) {
        collectRequestedPermissions(context);
        boolean hasFcmSender = FCM.isEnabled(context);
        boolean hasAgentFeature = UniversalFeature.AGENT.isEnabled(context);
        boolean hasAgentNotifFeature = UniversalFeature.AGENT_NOTIFICATIONS.isEnabled(context);

        // Agent without FCM is allowed and is only logged as a warning.
        if (hasAgentFeature && !hasFcmSender) {
            String log = UniversalFeature.AGENT.describe(context) + " BUT " + FCM.describe(context);
            UniversalSdk.getLogger().warn(log);
        }
        // Agent notifications need the agent feature; this mismatch throws so the caller fails
        // fast.
        if (!hasAgentFeature && hasAgentNotifFeature) {
            String log_err = UniversalFeature.AGENT.describe(context) + " BUT " + UniversalFeature.AGENT_NOTIFICATIONS.describe(context);
            throw new RuntimeException(log_err);
        }
        if (hasFcmSender) {
            // With FCM enabled, a non-empty sender id string is required, and an empty one throws.
            String senderId = context.getString(ReportStrings.universal_feature_fcm_sender_id);
            if (TextUtils.isEmpty(senderId)) {
                String log_err = FCM.describe(context) + " BUT universal_feature_fcm_sender_id and gcm_defaultSenderId are empty.\n" +
                        "Did you applied the google services plugin?";
                throw new RuntimeException(log_err);
            }
        }
    }

    @NonNull
    private static Set<String> collectRequestedPermissions(@NonNull Context context) {
        try {
            // GET_PERMISSIONS fills requestedPermissions, which is null when the manifest requests
            // none; that case and NameNotFoundException both give the empty set.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                Set<String> permissions = new HashSet<>(info.requestedPermissions.length);
                Collections.addAll(permissions, info.requestedPermissions);
                return permissions;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return Collections.emptySet();
    }
}
