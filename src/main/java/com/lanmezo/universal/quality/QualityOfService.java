/*
 * Holds a quality report as plain public fields filled in by its caller. Fields are grouped by
 * area (hardware, camera, network, call). Most measured values have their own Status, and each
 * group has a summary Status, with status as the overall one. NetworkType.from classifies the
 * device's active connection. Nqi and Fps copy entries of the call's stats history into fields of
 * their own.
 */
package com.lanmezo.universal.quality;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.List;

import net.midanex.sdk.Call;

/**
 * Body of a quality-of-service report, sent as JSON by QualityReporter. A null status means the
 * metric was not evaluated.
 */
public class QualityOfService {

    /**
     * The grade given to one metric or group.
     */
    public enum Status {
        SUCCESS,
        WARNING,
        FAILURE
    }

    public enum NetworkType {
        UNKNOWN,
        WIFI,
        MOBILE_2G,
        MOBILE_3G,
        MOBILE_4G;

        /**
         * Type of the active connection, or null when there is none.
         */
        @SuppressWarnings("deprecation")
        public static NetworkType from(Context context) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing ConnectivityManager is treated like having no network.
            NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
            // A network that exists but is not yet connected also counts as none.
            if (info == null || !info.isConnected()) {
                return null;
            }
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return WIFI;
                case ConnectivityManager.TYPE_MOBILE:
                    // Mobile connections are graded by their radio subtype.
                    return fromMobileSubtype(info.getSubtype());
                default:
                    return UNKNOWN;
            }
        }

        /**
         * For example, HSPA gives MOBILE_3G and LTE gives MOBILE_4G. NR and IWLAN are grouped with
         * 4G as well, and any subtype not listed gives UNKNOWN.
         */
        private static NetworkType fromMobileSubtype(int subtype) {
            switch (subtype) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return MOBILE_2G;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return MOBILE_3G;
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                case TelephonyManager.NETWORK_TYPE_NR:
                    return MOBILE_4G;
                default:
                    return UNKNOWN;
            }
        }
    }

    /**
     * One network-quality sample of the call's stats history.
     */
    public static class Nqi {
        public int time;
        public int first;
        public int second;
        public int third;
        public int fourth;

        /**
         * The values are copied so the report keeps no reference to the SDK's entry.
         */
        public Nqi(Call.StatsHistory.NqiEntry entry) {
            time = entry.time;
            first = entry.first;
            second = entry.second;
            third = entry.third;
            fourth = entry.fourth;
        }
    }

    /**
     * One frame-rate sample of the call's stats history.
     */
    public static class Fps {
        public int time;
        public int first;
        public int second;
        public int third;

        /**
         * The values are copied field by field, like Nqi; the source entry is not kept.
         */
        public Fps(Call.StatsHistory.FpsEntry entry) {
            time = entry.time;
            first = entry.first;
            second = entry.second;
            third = entry.third;
        }
    }

    /**
     * The overall grade, next to the per-group ones below.
     */
    public Status status;

    public Status hardwareStatus;
    public long hardwareCpuCoreSpeedKHz;
    public Status hardwareCpuCoreSpeedKHzStatus;
    public int hardwareCpuCoreCount;
    public Status hardwareCpuCoreCountStatus;
    public long hardwareTotalRam;
    public Status hardwareTotalRamStatus;
    public int hardwareBatteryLevel;
    public Status hardwareBatteryLevelStatus;

    public Status cameraStatus;
    public boolean cameraFlashlight;
    public boolean cameraAutofocus;
    public double cameraZoom;
    public boolean cameraUsb;

    public Status networkStatus;
    /**
     * Null when NetworkType.from found no connected network.
     */
    public NetworkType networkType;
    public Status networkTypeStatus;
    public String networkPlatform;
    public long networkLatency;
    public Status networkLatencyStatus;

    public Status callStatus;
    public double callUplink;
    public Status callUplinkStatus;
    public double callDownlink;
    public Status callDownlinkStatus;

    /**
     * The samples, in the order the caller adds them.
     */
    public List<Nqi> nqi;
    public List<Fps> fps;

    /**
     * Every Status starts as null, meaning not evaluated, until the caller sets it.
     */
    public QualityOfService() {
    }
}
