/*
 * Keeps the foreground notification of ScenarioService in step with the scenario's current step
 * and the live call. The constructor builds one reusable builder and one hangup action. init
 * creates the channel and the two tap targets, then calls update, which rewrites every builder
 * field from the current step and re-posts it with startForeground under id 1. A single test
 * decides the look: the current step is a CallStep and the call manager holds a call; that picks
 * the icon, title, text, tap target and action label. While traffic display is on and a call
 * exists, a ticker repeats the update every five seconds, and release stops it and cancels the
 * pending intents.
 */
package com.lanmezo.universal.scenario;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lanmezo.universal.ColorRes;
import com.lanmezo.universal.ReportStrings;
import com.lanmezo.universal.UniversalDrawableIds;
import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.scenario.callstep.CallStep;
import com.lanmezo.universal.ui.UniversalLoadingActivity;
import com.lanmezo.universal.util.DisplayUtils;
import com.lanmezo.universal.util.UniversalFeature;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.camera.Checks;

class CallNotification {

    /**
     * Re-posts the notification on a timer so the traffic counters refresh; it is started or
     * stopped at the end of every update.
     */
    private final NotificationTicker ticker = new NotificationTicker();
    /**
     * The builder keeps this same object in its action list, and applyHangupAction edits its title
     * and icon in place instead of adding a new action.
     */
    private final NotificationCompat.Action hangupAction;
    private final NotificationCompat.Builder builder;

    private PendingIntent loadingIntent;
    private PendingIntent callIntent;
    private Bitmap largeIcon;

    /**
     * The action starts as abort with the clear icon because null is passed as the step, and
     * isActiveCall(null) is false since null is never an instance of CallStep.
     */
    CallNotification(ScenarioService service) {
        this.hangupAction = new NotificationCompat.Action(
            getActionIcon(null),
            getActionTitle(service, null),
            ScenarioService.createStopIntent(service)
        );
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(service, getChannelId(service));
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setCategory(NotificationCompat.CATEGORY_CALL);
        builder.setColor(ContextCompat.getColor(service, ColorRes.universal_colorNotification));
        builder.setOngoing(true);
        // Together with the same builder and id being reused, only the first post can alert; the
        // five-second refreshes stay silent.
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(false);
        // Hangup action
        builder.addAction(hangupAction);
        builder.setLocalOnly(true);
        builder.setShowWhen(true);
        this.builder = builder;
    }

    /**
     * Short-circuit evaluation means a null or non-call step returns false without querying the
     * call manager.
     */
    private static boolean isActiveCall(Step step) {
        return step instanceof CallStep && Rtcc.instance().call().getCall() != null;
    }

    private static boolean isNotActiveCall(Step step) {
        return !isActiveCall(step);
    }

    /**
     * ScenarioService.onCreate calls this right after the constructor; update reads the intents
     * set here, so it must run before any other update.
     */
    void init(ScenarioService service) {
        final Intent loadingIntent = UniversalLoadingActivity.createIntent(service);
        // Null when the loading feature is off. A tap outside an active call then has no target.
        this.loadingIntent = UniversalFeature.LOADING_ACTIVITY.isEnabled(service) ? PendingIntent.getActivity(service, /*requestCode*/0, loadingIntent, /*flags*/0) : null;
        // Both pending intents use request code 0, but they target different activities, so the
        // platform keeps them as two separate intents.
        this.callIntent = PendingIntent.getActivity(service, /*requestCode*/0, CallActivity.createCallIntent(service), 0);
        // The large icon is only set below Android N; from N on it stays null, and
        // setLargeIcon(null) shows none.
        this.largeIcon = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? DisplayUtils.loadAppIcon(service) : null;
        createChannel(service);
        update(service);
    }

    /**
     * The ticker is stopped first so no tick can re-post the notification after stopForeground has
     * removed it.
     */
    void release(ScenarioService service) {
        ticker.stop();
        service.stopForeground(/*removeNotification*/true);
        if (loadingIntent != null) {
            loadingIntent.cancel();
        }
        if (callIntent != null) {
            callIntent.cancel();
        }
        if (largeIcon != null) {
            largeIcon = null;
        }
    }

    /**
     * Runs from init, from each step StateEvent through the service, and from ticker ticks; each
     * run rebuilds the whole notification from the current state.
     */
    void update(ScenarioService service) {
        final Step step = UniversalSdk.getScenarioManager().getCurrentStep();
        final NotificationCompat.Builder builder = this.builder;
        builder.setLargeIcon(getLargeIcon());
        builder.setSmallIcon(getSmallIcon(step));
        // Title, text, info
        builder.setContentTitle(getTitle(service, step));
        builder.setContentText(getContentText(service, step));
        builder.setContentInfo(getContentInfo());
        builder.setSubText(getSubtext());
        // Intent
        builder.setContentIntent(getContentIntent(step));
        // While not in an active call this shows an indeterminate bar as a connecting hint; (0, 0,
        // false) removes the bar.
        builder.setProgress(0, 0, isNotActiveCall(step));
        applyHangupAction(service, builder, hangupAction, step);
        // The id never changes, so each call replaces the notification already shown instead of
        // adding one.
        service.startForeground(/*notificationId*/1, builder.build());
        ticker.update(service);
    }

    /**
     * Returns down and up arrows with the received and sent byte counts. This happens only when
     * the networkTraffic setting is exactly TRUE (null counts as off) and the call status is
     * ACTIVE; otherwise it returns null and the slot stays empty.
     */
    private static CharSequence getTrafficText() {
        if (!Boolean.TRUE.equals(UniversalSdk.getSettings().networkTraffic().get())) {
            return null;
        }
        final Call call = Rtcc.instance().call().getCall();
        if (call != null && call.getStatus() == Call.CallStatus.ACTIVE) {
            final Call.Traffic traffic = call.getTraffic();
            return String.format("\u2b07%s  \u2b06%s", Call.Traffic.formatBytes(traffic.rxBytes), Call.Traffic.formatBytes(traffic.txBytes));
        }
        return null;
    }

    /**
     * Uses the builder's restricted mActions list directly, which is why the lint check is
     * suppressed.
     */
    @SuppressLint("RestrictedApi")
    private static void applyHangupAction(ScenarioService service, NotificationCompat.Builder builder, NotificationCompat.Action hangupAction, Step step) {
        final ArrayList<NotificationCompat.Action> actions = builder.mActions;
        // During a disconnect the list is emptied so no button is shown. On the next update
        // outside DISCONNECTING the list is empty, so the same action is added back.
        if (Rtcc.instance().status() == Rtcc.Status.DISCONNECTING) {
            // If a disconnection is in progress, remove hangup action
            actions.clear();
        } else {
            // Make sure the hangup action reflects current state
            hangupAction.title = getActionTitle(service, step);
            hangupAction.icon = getActionIcon(step);
            // Adding only to an empty list keeps repeated updates from stacking duplicate buttons.
            if (actions.isEmpty()) {
                // No action yet, add it
                builder.addAction(hangupAction);
            }
        }
    }

    private static String getChannelId(Context context) {
        return context.getString(ReportStrings.universal_service_notification_channel_id);
    }

    private PendingIntent getContentIntent(Step step) {
        if (isActiveCall(step)) {
            return callIntent;
        }
        return loadingIntent;
    }

    private Bitmap getLargeIcon() {
        return largeIcon;
    }

    @SuppressLint("InlinedApi")
    private static void createChannel(Context context) {
        if (!Checks.isAtLeastOreo()) {
            return;
        }
        final String id = getChannelId(context);
        final CharSequence name = context.getText(ReportStrings.universal_service_notification_channel_name);
        final NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }

    private static CharSequence getContentText(Context context, Step step) {
        if (isActiveCall(step)) {
            return context.getText(ReportStrings.universal_notification_text_active);
        }
        return null;
    }

    private static int getSmallIcon(Step step) {
        if (isActiveCall(step)) {
            return UniversalDrawableIds.universal_ic_voice_chat_24dp;
        }
        return UniversalDrawableIds.universal_ic_wifi_tethering_24dp;
    }

    private static CharSequence getTitle(Context context, Step step) {
        if (isActiveCall(step)) {
            return context.getText(ReportStrings.universal_notification_title_active);
        }
        return context.getText(ReportStrings.universal_notification_title_connecting);
    }

    private static CharSequence getActionTitle(Context context, Step step) {
        if (isActiveCall(step)) {
            return context.getText(ReportStrings.universal_notification_action_hangup);
        } else {
            return context.getText(ReportStrings.universal_notification_action_abort);
        }
    }

    /**
     * From N on, traffic goes in the subtext and getContentInfo returns null; below N the reverse
     * holds, so traffic appears in exactly one slot.
     */
    private static CharSequence getSubtext() {
        return Checks.isAtLeastN() ? getTrafficText() : null;
    }

    private static int getActionIcon(Step step) {
        if (isActiveCall(step)) {
            return UniversalDrawableIds.universal_ic_call_end_red_24dp;
        }
        return UniversalDrawableIds.universal_ic_clear_24dp;
    }

    private static CharSequence getContentInfo() {
        return Checks.isAtLeastN() ? null : getTrafficText();
    }

    /**
     * Owns one Timer and one TimerTask at a time; both are null when stopped.
     */
    private static class NotificationTicker {

        private Timer timer;
        private TimerTask task;

        /**
         * Both guards make a second start while running keep the existing schedule instead of
         * creating another timer.
         */
        private void startTicker(ScenarioService service) {
            if (timer != null) {
                return;
            }
            if (task != null) {
                return;
            }
            // The weak reference lets the service be collected while the timer thread runs; once
            // it is gone, the task stops the ticker itself.
            final WeakReference<ScenarioService> serviceRef = new WeakReference<>(service);
            task = new TimerTask() {
                @Override
                public void run() {
                    final ScenarioService service = serviceRef.get();
                    if (service != null) {
                        // Runs on the timer's own thread, not the main thread.
                        service.updateNotification();
                    } else {
                        stop();
                    }
                }
            };
            // First tick after 5000 ms, then one every 5000 ms.
            final long timeout = TimeUnit.SECONDS.toMillis(5);
            timer = new Timer("UniversalNotificationTimer");
            timer.scheduleAtFixedRate(task, timeout, timeout);
        }

        /**
         * The check needs only a call, of any status. The ticker therefore ends on the first
         * update after the call manager no longer holds a call, or after the setting is turned
         * off.
         */
        public void update(ScenarioService service) {
            if (Boolean.TRUE.equals(UniversalSdk.getSettings().networkTraffic().get()) && Rtcc.instance().call().getCall() != null) {
                startTicker(service);
            } else {
                stop();
            }
        }

        /**
         * When already stopped, both fields are null and nothing happens.
         */
        private void stop() {
            if (task != null) {
                task.cancel();
                task = null;
            }
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }

    }

}
