package com.lanmezo.universal.ar;

import android.os.Build;

import androidx.annotation.Keep;

import c.b.a.g;

import com.lanmezo.universal.UniversalSdk;

@Keep
public enum ArCoreState {

    @g(name = "unknown")
    UNKNOWN,
    @g(name = "unsupported")
    UNSUPPORTED,
    @g(name = "install")
    INSTALL,
    @g(name = "update")
    UPDATE,
    @g(name = "ready")
    READY;

    public static ArCoreState get() {

        // Below API 24 the state is UNSUPPORTED without calling UniversalSdk.getArBridge() at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return UNSUPPORTED;
        }

        return UniversalSdk.getArBridge().getArCoreState();
    }

}
