/*
 * Payload of the "ping" message. When no title was sent, getTitle() returns a fixed default
 * instead of null.
 */
package com.lanmezo.universal.fcm.messages;

import com.squareup.moshi.Json;

public class Ping {
    @Json(name = "title")
    private String title;

    @Json(name = "text")
    private String text;

    public String getText() {
        return text;
    }

    public String getTitle() {
        if (title == null) {
            return "\uD83D\uDD25 Firebase Cloud Messaging";
        }
        return title;
    }
}
