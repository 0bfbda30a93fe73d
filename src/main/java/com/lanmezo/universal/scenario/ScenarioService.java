/*
 * Bound service that keeps the scenario's call notification in the foreground for as long as the
 * service exists. onCreate registers on the bus and builds the notification; every step StateEvent
 * and every ticker tick re-posts it; onDestroy unregisters and removes it. The STOP pending intent
 * behind the hangup button reaches onStartCommand, which interrupts the current scenario and then
 * ends only that start request.
 */
package com.lanmezo.universal.scenario;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.lanmezo.universal.UniversalSdk;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.eventbus.Subscribe;

public class ScenarioService extends Service {

    private final IBinder binder = new LocalBinder();
    private CallNotification notification;

    static PendingIntent createStopIntent(Context context) {
        final Intent intent = new Intent(context, ScenarioService.class);
        intent.setAction("ScenarioService.STOP");
        // With fixed request code 0 and flags 0, each call yields the same pending intent for this
        // action.
        return PendingIntent.getService(context, /*requestCode*/0, intent, /*flags*/0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("ScenarioService", "onCreate() called");
        Rtcc.instance().bus().register(this);
        this.notification = new CallNotification(this);
        this.notification.init(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("ScenarioService", "onDestroy() called");
        Rtcc.instance().bus().unregister(this);
        notification.release(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d("ScenarioService", "onStartCommand() called with: intent = [" + intent + "], flags = [" + flags + "], startId = [" + startId + "]");
        final String action = intent.getAction();
        if ("ScenarioService.STOP".equals(action)) {
            UniversalSdk.getScenarioManager().interrupt();
        }
        // Stops only if no newer start request arrived. A service that is still bound keeps
        // running until it is unbound.
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }

    @Subscribe
    public void onStepStateEvent(Step.StateEvent event) {
        updateNotification();
    }

    public void updateNotification() {
        notification.update(this);
    }


    class LocalBinder extends Binder {

        ScenarioService getService() {
            return ScenarioService.this;
        }

    }

}
