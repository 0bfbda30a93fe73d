package com.lanmezo.universal.fcm;

/**
 * Posted on the Rtcc bus when the stored FCM token changes; the token is null once cleared.
 */
public class FcmTokenUpdateEvent {
    private final String token;

    public FcmTokenUpdateEvent(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
