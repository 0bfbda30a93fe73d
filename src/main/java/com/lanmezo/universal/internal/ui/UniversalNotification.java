/*
 * Builds and posts the agent's notifications, one enum constant per kind. show creates the
 * constant's channel first, then posts the built notification under the id from idOf. Posting a
 * message with the same id therefore replaces the earlier notification, and cancel removes it by
 * that id. GUEST_READY rings with the default ringtone in the call category, offers accept and
 * decline actions as broadcasts, and opens the accept dialog on a tap or as a full-screen intent.
 * PING shows a test message and dismisses itself when tapped.
 */
package com.lanmezo.universal.internal.ui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Parcelable;

import androidx.core.app.NotificationCompat;

import com.lanmezo.universal.R;
import com.lanmezo.universal.ReportStrings;
import com.lanmezo.universal.agent.UniversalAgentCallPendingActivity;
import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.fcm.messages.Ping;
import com.lanmezo.universal.fcm.messages.Test;
import com.lanmezo.universal.internal.receiver.UniversalNotificationBroadcastReceiver;
import com.lanmezo.universal.util.DisplayUtils;

/**
 * The notifications shown to the signed-in agent: a guest ready to be called, and a test push.
 * Each is posted on the channel of its NotificationChannelType, which show() creates first.
 */
public enum UniversalNotification {

    /**
     * Shows a GuestReady. Accept and decline go to UniversalNotificationBroadcastReceiver; a tap,
     * or the full-screen intent on a locked device, opens the accept dialog. One notification per
     * pincode and usecase.
     */
    GUEST_READY(NotificationChannelType.RINGTONE) {
        @Override
        NotificationCompat.Builder build(Context context, Object message) {
            // The message must be a GuestReady; anything else fails with a ClassCastException.
            GuestReady guestReady = (GuestReady) message;
            // One PendingIntent serves both the tap and the full-screen intent, so both open the
            // same dialog.
            PendingIntent dialog = UniversalAgentCallPendingActivity.pendingIntentFor(context, guestReady);
            return new NotificationCompat.Builder(context, getChannelType().getChannelId(context))
                    .setSmallIcon(R.drawable.universal_icon_agent_notification_guest_ready)
                    .setLargeIcon(DisplayUtils.loadAppIcon(context))
                    .setContentTitle(context.getText(ReportStrings.universal_agent_notification_guest_ready_title))
                    .setContentText(context.getText(ReportStrings.universal_agent_notification_guest_ready_text))
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setSound(findDefaultRingtone(context))
                    .setContentIntent(dialog)
                    .setFullScreenIntent(dialog, true)
                    .addAction(R.drawable.universal_icon_agent_notification_guest_ready_accept,
                            context.getText(ReportStrings.universal_agent_notification_guest_ready_accept),
                            UniversalNotificationBroadcastReceiver.Action.GUEST_READY_ACCEPT.createPendingIntent(context, guestReady))
                    .addAction(R.drawable.universal_icon_agent_notification_guest_ready_deny,
                            context.getText(ReportStrings.universal_agent_notification_guest_ready_deny),
                            UniversalNotificationBroadcastReceiver.Action.GUEST_READY_DENY.createPendingIntent(context, guestReady));
        }

        @Override
        int idOf(Object message) {
            GuestReady guestReady = (GuestReady) message;
            // For example, pincode 1234 with usecase 7 hashes the string "1234:7", so a second
            // push for the same pair replaces the first; two different pairs could hash alike and
            // replace each other.
            return (guestReady.getPincode() + ":" + guestReady.getUsecaseId()).hashCode();
        }

        /**
         * Also closes an accept dialog that shows the same guest.
         */
        @Override
        public void cancel(Context context, Parcelable message) {
            // Removes the notification by the same pincode and usecase id that show used.
            super.cancel(context, message);
            UniversalAgentCallPendingActivity.broadcastFinish(context, message);
        }
    },

    /**
     * Shows the title and text of a test push (Test or Ping).
     */
    PING(NotificationChannelType.DEFAULT) {
        @Override
        NotificationCompat.Builder build(Context context, Object message) {
            // A message that is not a Ping is cast to Test, so any other type fails with a
            // ClassCastException.
            CharSequence title = message instanceof Ping ? ((Ping) message).getTitle() : ((Test) message).getTitle();
            CharSequence text = message instanceof Ping ? ((Ping) message).getText() : ((Test) message).getText();
            return new NotificationCompat.Builder(context, getChannelType().getChannelId(context))
                    .setSmallIcon(R.drawable.universal_icon)
                    .setLargeIcon(DisplayUtils.loadAppIcon(context))
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true);
        }

        @Override
        int idOf(Object message) {
            // A fixed id taken from the constant's name, so each new test push replaces the
            // previous one instead of stacking.
            return name().hashCode();
        }
    };

    private final NotificationChannelType channelType;

    UniversalNotification(NotificationChannelType channelType) {
        this.channelType = channelType;
    }

    NotificationChannelType getChannelType() {
        return channelType;
    }

    abstract NotificationCompat.Builder build(Context context, Object message);

    abstract int idOf(Object message);

    public void show(Context context, Object message) {
        // Creating the channel before each post means show needs no separate setup; on Android 8
        // and later a notification on a missing channel is not shown.
        channelType.createChannel(context);
        getNotificationManager(context).notify(idOf(message), build(context, message).build());
    }

    public void cancel(Context context, Parcelable message) {
        // Cancels by the same idOf as show, so the message must carry the same key fields as the
        // posted one.
        getNotificationManager(context).cancel(idOf(message));
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static Uri findDefaultRingtone(Context context) {
        // The system default ringtone URI, used as the GUEST_READY sound.
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    }
}
