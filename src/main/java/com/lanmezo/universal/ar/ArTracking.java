package com.lanmezo.universal.ar;

import androidx.annotation.Keep;

import c.b.a.g;

/**
 * AR Tracking result.
 */
@Keep
public class ArTracking {

    public enum Reason {

        @g(name = "insufficient_light")
        INSUFFICIENT_LIGHT,
        @g(name = "insufficient_features")
        INSUFFICIENT_FEATURES,
        @g(name = "excessive_motion")
        EXCESSIVE_MOTION

    }

    /**
     * Nothing ties reason to tracking; reason may be null and is kept as given.
     */
    public ArTracking(boolean tracking, Reason reason) {
        this.tracking = tracking;
        this.reason = reason;
    }

    @g(name = "tracking") public final boolean tracking;
    @g(name = "reason") public final Reason reason; // optional

}
