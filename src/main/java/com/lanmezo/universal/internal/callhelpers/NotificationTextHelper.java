/*
 * Puts the text in the notification's subtext on API 24 and later, and in the content info slot on
 * older releases.
 */
package com.lanmezo.universal.internal.callhelpers;

import android.os.Build;

import androidx.core.app.NotificationCompat;

public final class NotificationTextHelper {

    public static void setNotificationText(NotificationCompat.Builder builder, CharSequence content) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setSubText(content);
        } else {
            builder.setContentInfo(content);
        }
    }

}
