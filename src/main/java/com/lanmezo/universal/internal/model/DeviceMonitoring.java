/*
 * Works as a broadcast receiver registered between start and stop for battery and connectivity
 * broadcasts. It keeps the latest battery level and charging flag in fields. It sends a
 * DEVICE_STATUS message after each broadcast while the user is registered, and whenever sendStatus
 * is called directly. The network type is not cached; it is queried from ConnectivityManager on
 * each send.
 */
package com.lanmezo.universal.internal.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.lanmezo.universal.call.JsonHelper;
import com.squareup.moshi.Json;

import net.midanex.sdk.User;

/**
 * Watches the battery and the network during a call step and tells the other party about them
 * with DEVICE_STATUS: {"battery":85,"charging":false,"network":"WIFI"|"MOBILE"|"NONE"}. It sends on
 * every change between start and stop, and on request (GET_DEVICE_STATUS). All entries accept a
 * null monitor.
 */
public final class DeviceMonitoring extends BroadcastReceiver {

    /**
     * The application context is kept so that registering and unregistering use the same context,
     * and no Activity is held.
     */
    private final Context context;
    private final User user;
    /**
     * Guards against registering twice or unregistering a receiver that was never registered.
     */
    private boolean started;
    /**
     * -1 means unknown: no battery reading yet, or a broadcast without usable level and scale. It
     * is sent as is.
     */
    private int battery = -1;
    private boolean charging;

    private DeviceMonitoring(Context context, User user) {
        this.context = context.getApplicationContext();
        this.user = user;
    }

    public static DeviceMonitoring create(Context context, User user) {
        return new DeviceMonitoring(context, user);
    }

    public static void start(DeviceMonitoring monitoring) {
        if (monitoring == null || monitoring.started) {
            return;
        }
        monitoring.started = true;
        final IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The battery broadcast is sticky, so registerReceiver returns its last intent at once.
        // The first level is read now instead of waiting for the next change.
        final Intent battery = monitoring.context.registerReceiver(monitoring, filter);
        monitoring.readBattery(battery);
    }

    public static void stop(DeviceMonitoring monitoring) {
        if (monitoring == null || !monitoring.started) {
            return;
        }
        monitoring.started = false;
        // started is cleared first, so a second stop returns early instead of unregistering again.
        monitoring.context.unregisterReceiver(monitoring);
    }

    /**
     * False when there is no monitor or the data channel refused the message.
     */
    public static boolean sendStatus(DeviceMonitoring monitoring) {
        if (monitoring == null) {
            return false;
        }
        final Status status = new Status();
        status.battery = monitoring.battery;
        status.charging = monitoring.charging;
        status.network = monitoring.networkType();
        // Goes through the current call's data channel; returns false when the channel refuses it.
        return DataChannelAction.DEVICE_STATUS.send(JsonHelper.toJson(Status.class, status));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Connectivity broadcasts keep the stored battery values, but the status is still sent
        // below with a freshly queried network type.
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            readBattery(intent);
        }
        // Only a registered user can reach the other party.
        if (user != null && user.getRegistrationState() == User.RegistrationState.REGISTERED) {
            sendStatus(this);
        }
    }

    private void readBattery(Intent intent) {
        if (intent == null) {
            return;
        }
        final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Converts to a percentage with integer division, e.g. level 42, scale 50 gives 42*100/50
        // = 84. A missing level or a scale of zero or less gives -1.
        battery = level >= 0 && scale > 0 ? level * 100 / scale : -1;
        final int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        // Any non-zero plug type (AC, USB, wireless) counts as charging.
        charging = plugged != 0;
    }

    private String networkType() {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        // Every connected network type other than Wi-Fi is reported as "MOBILE".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
    }

    static final class Status {
        @Json(name = "battery")
        int battery;
        @Json(name = "charging")
        boolean charging;
        @Json(name = "network")
        String network;
    }
}
