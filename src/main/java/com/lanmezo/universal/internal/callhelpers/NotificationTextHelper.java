package com.lanmezo.universal.internal.callhelpers;

import android.os.Build;

import androidx.core.app.i;

public final class NotificationTextHelper {

    /**
     * Sets the notification text through a different builder call from API 24 onward.
     */
    public static void setNotificationText(i.d_2 builder, CharSequence content) {
        if (Build.VERSION.SDK_INT >= 24) {
            builder.d(content);
        } else {
            builder.a(content);
        }
    }

}
