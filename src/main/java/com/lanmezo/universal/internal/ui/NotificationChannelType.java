/*
 * Declares the app's notification channels as enum constants, each holding a string resource for
 * the channel id, one for its user-visible name, and a NotificationManager importance level.
 * Callers use createChannel to build and register a channel, and getChannelId to get the same id
 * when posting notifications to it. Building goes through the overridable buildChannel, so a
 * constant such as RINGTONE can add sound and vibration to the base channel before it is
 * registered. When Checks.isAtLeastOreo() is false, nothing is built or registered.
 */
package com.lanmezo.universal.internal.ui;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;

import com.lanmezo.universal.ReportStrings;
import net.midanex.sdk.camera.Checks;

public enum NotificationChannelType {

    RINGTONE(ReportStrings.universal_incoming_call_notification_channel_id,
            ReportStrings.universal_incoming_call_notification_channel_name,
            NotificationManager.IMPORTANCE_MAX) {
        // Sound and vibration are set on the channel before registerChannel runs, because once a
        // channel id exists on the device, registering it again does not change these settings.
        @Override
        NotificationChannel buildChannel(Context context) {
            NotificationChannel channel = super.buildChannel(context);
            Uri uri = UniversalNotification.findDefaultRingtone(context);
            // The sound is tagged with the ringtone usage, so the system handles it as a ringtone
            // rather than as an ordinary notification sound.
            channel.setSound(uri, new AudioAttributes.Builder().setContentType(AudioAttributes
                    .CONTENT_TYPE_UNKNOWN).setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build
                    ());
            channel.enableVibration(true);
            return channel;
        }
    },
    MEDIA_UPLOADER(ReportStrings.universal_media_uploader_notification_channel_id,
            ReportStrings.universal_media_uploader_notification_channel_name,
            NotificationManager.IMPORTANCE_LOW),
    DEFAULT(ReportStrings.universal_default_notification_channel_id,
            ReportStrings.universal_default_notification_channel_name,
            NotificationManager.IMPORTANCE_DEFAULT),
    DEFAULT_HIGH(ReportStrings.universal_default_high_notification_channel_id,
            ReportStrings.universal_default_high_notification_channel_name,
            NotificationManager.IMPORTANCE_HIGH),
    DEFAULT_LOW(ReportStrings.universal_default_low_notification_channel_id,
            ReportStrings.universal_default_low_notification_channel_name,
            NotificationManager.IMPORTANCE_LOW);

    private final int channelIdRes;
    private final int channelNameRes;
    private final int importance;

    /**
     * getText keeps any styling in the name resource, while the id is read with getString as a
     * plain String.
     */
    private CharSequence getChannelName(Context context) {
        return context.getText(channelNameRes);
    }

    public String getChannelId(Context context) {
        return context.getString(channelIdRes);
    }

    /**
     * The NewApi lint warning is suppressed because the method returns before touching
     * NotificationChannel whenever Checks.isAtLeastOreo() is false.
     */
    @SuppressLint("NewApi")
    public void createChannel(Context context) {
        if(!Checks.isAtLeastOreo()) return;
        NotificationChannel channel = buildChannel(context);
        NotificationChannelType.registerChannel(context, channel);
    }

    NotificationChannel buildChannel(Context context) {
        return new NotificationChannel(getChannelId(context),
                getChannelName(context),
                importance);
    }

    NotificationChannelType(int channelIdRes, int channelNameRes, int importance) {
        this.channelIdRes = channelIdRes;
        this.channelNameRes = channelNameRes;
        this.importance = importance;
    }

    @SuppressLint("NewApi")
    private static void registerChannel(Context context, NotificationChannel channel) {
        if(!Checks.isAtLeastOreo()) return;
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context
                .NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }
}
