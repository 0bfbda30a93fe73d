/*
 * Receives the notification's stop action and stops AuditService; createStopIntent builds the
 * broadcast that this action fires.
 */
package com.lanmezo.extras.qos;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AuditServiceReceiver extends BroadcastReceiver {

    public static PendingIntent createStopIntent(Context context) {
        Intent intent = new Intent(context, AuditServiceReceiver.class);
        intent.setAction("STOP");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action becomes an empty string, because a switch on a null String throws; only
        // STOP acts.
        String action = (intent.getAction() != null)? intent.getAction() : "";
        switch (action) {
            case "STOP":
                AuditService.stop(context);
                break;

        }
    }

}
