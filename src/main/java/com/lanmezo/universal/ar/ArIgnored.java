/*
 * Wraps one reason code as a JSON object under "reason", using the lowercase or camelCase names
 * below. The constructor is private, so callers can only use the shared constants, one per reason.
 */
package com.lanmezo.universal.ar;

import androidx.annotation.Keep;

import com.squareup.moshi.Json;

import com.lanmezo.universal.call.JsonHelper;

@Keep
public final class ArIgnored {

    public enum Reason {

        @Json(name = "unknown")
        UNKNOWN,
        @Json(name = "unsupported")
        UNSUPPORTED,
        @Json(name = "cameraOff")
        CAMERA_OFF,
        @Json(name = "cameraSource")
        CAMERA_SOURCE,
        @Json(name = "background")
        BACKGROUND

    }

    /**
     * Immutable, so each constant can be reused for every report of its reason.
     */
    public static final ArIgnored UNKNOWN = new ArIgnored(Reason.UNKNOWN);
    public static final ArIgnored UNSUPPORTED = new ArIgnored(Reason.UNSUPPORTED);
    public static final ArIgnored CAMERA_OFF = new ArIgnored(Reason.CAMERA_OFF);
    public static final ArIgnored CAMERA_SOURCE = new ArIgnored(Reason.CAMERA_SOURCE);
    public static final ArIgnored BACKGROUND = new ArIgnored(Reason.BACKGROUND);

    @Json(name = "reason")
    private final Reason reason;

    private ArIgnored(Reason reason) {
        this.reason = reason;
    }

    /**
     * Hands this object to JsonHelper with its own class, giving output such as a "reason" field
     * holding "cameraOff" for CAMERA_OFF.
     */
    public String toJson() {
        return JsonHelper.toJson(ArIgnored.class, this);
    }


}
