/*
 * Immutable tracking result: a flag plus a reason, mapped to JSON as "tracking" and "reason" with
 * snake_case reason names.
 */
package com.lanmezo.universal.ar;

import androidx.annotation.Keep;

import com.squareup.moshi.Json;

/**
 * AR Tracking result.
 */
@Keep
public class ArTracking {

    public enum Reason {

        @Json(name = "insufficient_light")
        INSUFFICIENT_LIGHT,
        @Json(name = "insufficient_features")
        INSUFFICIENT_FEATURES,
        @Json(name = "excessive_motion")
        EXCESSIVE_MOTION

    }

    public ArTracking(boolean tracking, Reason reason) {
        this.tracking = tracking;
        this.reason = reason;
    }

    @Json(name = "tracking") public final boolean tracking;
    /**
     * May be null; the constructor accepts any combination of flag and reason.
     */
    @Json(name = "reason") public final Reason reason; // optional

}
