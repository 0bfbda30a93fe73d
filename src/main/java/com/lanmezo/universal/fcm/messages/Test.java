/*
 * Payload of the "test" message; the JSON key "content" fills the field named text.
 */
package com.lanmezo.universal.fcm.messages;

import com.squareup.moshi.Json;

public class Test {
    @Json(name = "title")
    private String title;

    @Json(name = "content")
    private String text;

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }
}
