package net.midanex.sdk.internal;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import net.midanex.sdk.camera.LeveledLogger;
import net.midanex.sdk.util.DeviceInfo;

/**
 * System helpers of the engine's start-up.
 */
public final class SystemUtils {

    private SystemUtils() {
    }

    /**
     * The device as Rtcc describes it to the engine: the kind and id it authenticates with, its
     * local address and network interfaces.
     */
    public static final class Device {

        public static final int AUTH_TYPE_PHONE = 1;
        public static final int AUTH_TYPE_TABLET = 2;

        private Device() {
        }

        /**
         * A tablet has a smallest width of 600dp or more.
         */
        public static int getAuthType(Context context) {
            Configuration configuration = context.getResources().getConfiguration();
            return configuration.smallestScreenWidthDp >= 600 ? AUTH_TYPE_TABLET : AUTH_TYPE_PHONE;
        }

        /**
         * A number that stays the same for this device and app signing key (ANDROID_ID), 0 when
         * none is known.
         */
        public static int getAuthId(Context context) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return androidId != null ? androidId.hashCode() : 0;
        }

        /**
         * The first IPv4 address of an interface that is up and not a loopback, or null.
         */
        public static String getLocalIp(LeveledLogger log) {
            try {
                for (NetworkInterface networkInterface : upInterfaces()) {
                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                        if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                            return address.getHostAddress();
                        }
                    }
                }
            } catch (SocketException e) {
                log.error("getLocalIp() failed", e);
            }
            return null;
        }

        /**
         * The names of the interfaces that are up, loopback aside, for example "wlan0,rmnet0";
         * empty when none is.
         */
        public static String getNetworkInfo() {
            StringBuilder names = new StringBuilder();
            try {
                for (NetworkInterface networkInterface : upInterfaces()) {
                    if (names.length() > 0) names.append(',');
                    names.append(networkInterface.getName());
                }
            } catch (SocketException e) {
                Log.w("SystemUtils", "getNetworkInfo() failed", e);
            }
            return names.toString();
        }

        /**
         * Runs once after the library is loaded, off the caller's thread: it goes once through
         * the package manager and the network interfaces that connect() and the engine read, and
         * logs what they give.
         */
        public static void warmUp(Context context) {
            LeveledLogger log = LeveledLogger.forCategory(LeveledLogger.LogCategory.ENGINE);
            log.info("Device %s, app %s (%s), auth type %d, ip %s, interfaces [%s]", DeviceInfo.getDeviceId(),
                    DeviceInfo.getAppName(context), DeviceInfo.getAppPackage(context), getAuthType(context),
                    getLocalIp(log), getNetworkInfo());
        }

        /**
         * The error Rtcc throws when libRtcc.so cannot be loaded, naming the ABIs tried and the
         * app's native library folder.
         */
        public static RuntimeException wrapLoadError(Context context, UnsatisfiedLinkError error) {
            return new RuntimeException(String.format("Cannot load [libRtcc.so] for ABIs %s from [%s]",
                    Arrays.toString(Build.SUPPORTED_ABIS), context.getApplicationInfo().nativeLibraryDir), error);
        }

        private static List<NetworkInterface> upInterfaces() throws SocketException {
            List<NetworkInterface> up = new ArrayList<>();
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            if (all == null) return up;
            for (NetworkInterface networkInterface : Collections.list(all)) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    up.add(networkInterface);
                }
            }
            return up;
        }
    }
}
