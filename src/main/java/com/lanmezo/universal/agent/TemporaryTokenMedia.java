/*
 * Two delivery channels, read and written by Moshi as the JSON strings sms and email.
 */
package com.lanmezo.universal.agent;

import com.squareup.moshi.Json;

public enum TemporaryTokenMedia {
    @Json(name = "sms")
    SMS,
    @Json(name = "email")
    EMAIL
}
