/*
 * Firebase messaging service that runs the superclass handling and then passes each received
 * message and each new registration token to the shared dispatcher from UniversalSdk.fcm().
 */
package com.lanmezo.universal.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanmezo.universal.UniversalSdk;

/**
 * Receives a Firebase Cloud Message
 *
 */
public class FcmListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        UniversalSdk.fcm().dispatchMessage(remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        UniversalSdk.fcm().onTokenRefreshed(token);
    }
}
