/*
 * Lists ARCore readiness states with their JSON names and reports the current one.
 */
package com.lanmezo.universal.ar;

import android.os.Build;

import androidx.annotation.Keep;

import com.squareup.moshi.Json;

import com.lanmezo.universal.UniversalSdk;

@Keep
public enum ArCoreState {

    @Json(name = "unknown")
    UNKNOWN,
    @Json(name = "unsupported")
    UNSUPPORTED,
    @Json(name = "install")
    INSTALL,
    @Json(name = "update")
    UPDATE,
    @Json(name = "ready")
    READY;

    public static ArCoreState get() {

        // Below API 24 (Android N) the bridge is never consulted; newer devices get whatever state
        // the configured bridge reports.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return UNSUPPORTED;
        }

        return UniversalSdk.getArBridge().getArCoreState();
    }

}
