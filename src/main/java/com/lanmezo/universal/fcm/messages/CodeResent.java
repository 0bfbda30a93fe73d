/*
 * Moshi model of a JSON message holding one "id" string.
 */
package com.lanmezo.universal.fcm.messages;

import com.squareup.moshi.Json;

/**
 * Read-only after Moshi fills it; there is no setter.
 */
public class CodeResent {
    @Json(name = "id")
    private String id;

    public String getId() {
        return id;
    }

}
