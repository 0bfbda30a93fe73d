package net.midanex.sdk.util;

import android.content.Context;
import android.os.Build;

import net.midanex.sdk.camera.Checks;

/**
 * The app and device details that Rtcc hands to the engine at connect; the app name comes from
 * {@link Checks}.
 */
public final class DeviceInfo extends Checks {

    private DeviceInfo() {
    }

    public static String getAppPackage(Context context) {
        return context.getPackageName();
    }

    /**
     * The device as manufacturer/model/Android release, for example "Google/Pixel 3/10".
     */
    public static String getDeviceId() {
        return Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.VERSION.RELEASE;
    }
}
