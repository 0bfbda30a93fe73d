/*
 * Gathers network facts for the audit and grades each one into a status: the connection type, the
 * platform name reported by the SDK statistics, and a latency figure. collect fills the fields,
 * and evaluate combines the three checks. Any FAILURE wins, all SUCCESS gives SUCCESS, and
 * anything else gives WARNING. formatLocation separately turns a short platform code plus an
 * optional number into a readable city label.
 */
package com.lanmezo.extras.qos;

import android.content.Context;
import android.text.TextUtils;

import com.lanmezo.universal.quality.QualityOfService;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.NetworkStats;

class NetworkCheck extends AuditStage {
    /**
     * Matches a whole string of letters followed by optional digits. Group 1 is the code and group
     * 2 the number, which may be empty.
     */
    private static final Pattern cityPattern = Pattern.compile("([a-zA-Z]+)(\\d*)");

    QualityOfService.NetworkType networkType;
    String location;
    long latency;

    NetworkCheck() {
        // Starts as UNKNOWN, which checkNetwork grades as WARNING, until collect overwrites it.
        networkType = QualityOfService.NetworkType.UNKNOWN;
    }

    static void collect(Context context, Rtcc rtcc, boolean multiplePlatformsEnabled, NetworkCheck target) {
        target.networkType = QualityOfService.NetworkType.from(context);

        NetworkStats networkStats = rtcc.stats();

        target.location = networkStats.getPlatformName();
        // With multiple platforms disabled, latency is 0, which checkLatency grades as FAILURE.
        target.latency = multiplePlatformsEnabled ? networkStats.getNetworkLatency() : 0L;
    }

    AuditSession.MetricStatus checkNetwork() {
        // A null type is graded here, because a switch on a null enum would throw a
        // NullPointerException.
        if (networkType == null) {
            return AuditSession.MetricStatus.FAILURE;
        }

        switch (networkType) {
            case WIFI:
            case MOBILE_4G:
            case MOBILE_3G:
                return AuditSession.MetricStatus.SUCCESS;

            case MOBILE_2G:
                return AuditSession.MetricStatus.FAILURE;

            case UNKNOWN:
            default:
                return AuditSession.MetricStatus.WARNING;
        }
    }

    AuditSession.MetricStatus checkLatency() {
        // Bands: 0 or negative is FAILURE, 1 to 100 is SUCCESS, 101 to 300 is WARNING, and above
        // 300 is FAILURE.
        if (latency <= 0) {
            return AuditSession.MetricStatus.FAILURE;
        } else if (latency <= 100) {
            return AuditSession.MetricStatus.SUCCESS;
        } else if (latency <= 300) {
            return AuditSession.MetricStatus.WARNING;
        } else {
            return AuditSession.MetricStatus.FAILURE;
        }
    }

    AuditSession.MetricStatus checkLocation() {
        return TextUtils.isEmpty(location) ? AuditSession.MetricStatus.FAILURE : AuditSession.MetricStatus.SUCCESS;
    }

    @Override
    AuditSession.MetricStatus evaluate() {
        switch (getState()) {
            case DONE:
                AuditSession.MetricStatus networkStatus = checkNetwork();
                AuditSession.MetricStatus locationStatus = checkLocation();
                AuditSession.MetricStatus latencyStatus = checkLatency();

                // For example, WIFI with a non-empty location and latency 150 gives SUCCESS,
                // SUCCESS and WARNING, so the result is WARNING. Latency 0 would make it FAILURE.
                if (networkStatus == AuditSession.MetricStatus.SUCCESS && locationStatus == AuditSession.MetricStatus.SUCCESS && latencyStatus == AuditSession.MetricStatus.SUCCESS) {
                    return AuditSession.MetricStatus.SUCCESS;
                } else if (networkStatus == AuditSession.MetricStatus.FAILURE || locationStatus == AuditSession.MetricStatus.FAILURE || latencyStatus == AuditSession.MetricStatus.FAILURE) {
                    return AuditSession.MetricStatus.FAILURE;
                } else {
                    return AuditSession.MetricStatus.WARNING;
                }

            case ABORTED:
                return AuditSession.MetricStatus.FAILURE;

            default:
                return AuditSession.MetricStatus.UNDEFINED;
        }
    }

    static String formatLocation(String location) {
        // Null or empty input is returned as is.
        if (TextUtils.isEmpty(location)) {
            return location;
        }
        Matcher matcher = cityPattern.matcher(location.trim());
        if (matcher.matches()) {
            String city = matcher.group(1);
            String number = matcher.group(2);
            // An unknown code returns the original string untrimmed. So does any string the
            // pattern rejects, such as "par-2".
            switch (city.toUpperCase(Locale.US)) {
                case "PAR":
                    city = "Paris";
                    break;

                case "FRK":
                    city = "Frankfurt";
                    break;

                case "LDN":
                    city = "London";
                    break;

                case "SAP":
                    city = "Sao Paulo";
                    break;

                case "MUM":
                    city = "Mumbai";
                    break;

                case "SYD":
                    city = "Sydney";
                    break;

                case "SGP":
                    city = "Singapore";
                    break;

                case "SFO":
                    city = "San Francisco";
                    break;

                case "NYC":
                    city = "New York City";
                    break;

                default:
                    return location;
            }
            // For " par2 " this yields "Paris 2". With no digits, as in "LDN", the result keeps a
            // trailing space: "London ".
            location = city + ' ' + number;
        }
        return location;
    }
}
