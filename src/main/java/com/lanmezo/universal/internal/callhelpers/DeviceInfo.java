/*
 * Collects OS, hardware and app details into nested objects that Moshi serializes under the @Json
 * names. The result looks like
 * {"os":{"name":"android","version":{"name","code"}},"hardware":{"manufacturer","brand","model"},"app":{"name","version":{"name","code"},"packagename"}}.
 * The OS and hardware values come from Build constants when the object is built. The app values
 * are read through Checks using the given Context.
 */
package com.lanmezo.universal.internal.callhelpers;

import android.content.Context;

import com.squareup.moshi.Json;

import com.lanmezo.universal.call.JsonHelper;

import net.midanex.sdk.camera.Checks;

public final class DeviceInfo {
    @Json(name = "os")
    private final OsInfo os;

    @Json(name = "hardware")
    private final HardwareInfo hardware;

    @Json(name = "app")
    private final AppInfo app;

    public DeviceInfo(Context context) {
        // Only the app details depend on the Context; the OS and hardware parts take everything
        // from Build.
        this.app = new AppInfo(context);
        this.os = new OsInfo();
        this.hardware = new HardwareInfo();
    }

    public String toJson() {
        // Passes DeviceInfo.class so JsonHelper serializes with the adapter for this exact type.
        return JsonHelper.toJson(DeviceInfo.class, this);
    }

    private static class OsInfo {
        @Json(name = "name")
        private final String name = "android";

        @Json(name = "version")
        private final OsVersion version = new OsVersion();

        private static class OsVersion {
            @Json(name = "name")
            private final String name = android.os.Build.VERSION.RELEASE;
            @Json(name = "code")
            private final int code = android.os.Build.VERSION.SDK_INT;
        }
    }

    private static class HardwareInfo {
        @Json(name = "manufacturer")
        private final String manufacturer = android.os.Build.MANUFACTURER;
        @Json(name = "brand")
        private final String brand = android.os.Build.BRAND;
        @Json(name = "model")
        private final String model = android.os.Build.MODEL;
    }

    private static class AppInfo {
        @Json(name = "name")
        private final String name;

        @Json(name = "version")
        private final AppVersion version;

        /**
         * The JSON key is all lowercase, unlike the field name.
         */
        @Json(name = "packagename")
        private final String packageName;

        private AppInfo(Context context) {
            this.name = Checks.getAppName(context);
            this.version = new AppVersion(context);
            this.packageName = context.getPackageName();
        }

        private static class AppVersion {
            @Json(name = "name")
            private final String name;
            @Json(name = "code")
            private final int code;

            private AppVersion(Context context) {
                this.name = Checks.getVersionName(context);
                this.code = Checks.getVersionCode(context);
            }
        }
    }

}
