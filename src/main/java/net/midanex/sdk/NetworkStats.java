package net.midanex.sdk;

import java.util.concurrent.TimeUnit;

/**
 * Gather various network statistics.
 */
public class NetworkStats {
    /**
     * All values come from this source. Tests can pass their own source instead of DEFAULT.
     */
    private final NetworkStatsSource source;

    @SuppressWarnings("WeakerAccess")
    public NetworkStats(Rtcc rtcc, NetworkStatsSource source) {
        this.source = source;
    }

    /**
     * Dumps the internal stats instance.
     *
     * @return the stats at the instance of the method called.
     */
    public Call.StatsHistory getStatsHistory() {
        return source.getStatsHistory();
    }

    /**
     * Returns the latency in ms of the network.
     *
     * @return the latency of the network in ms.
     */
    public int getNetworkLatency() {
        return source.getNetworkLatency();
    }

    /**
     * Returns the platform name associated with the current build of the RTCC SDK.
     *
     * @return the platform name associated with the current build of the RTCC SDK.
     */
    public String getPlatformName() {
        return source.getPlatformName();
    }

    public interface NetworkStatsSource {
        static NetworkStatsSource DEFAULT = new NetworkStatsSource() {
            @Override public String getPlatformName() {
                return Jni.nGetRealtimePlatformName();
            }

            @Override public int getNetworkLatency() {
                // The native latency is in microseconds and is truncated to whole milliseconds, so
                // 1500 becomes 1.
                return (int) TimeUnit.MICROSECONDS.toMillis(Jni.nGetNetworkLatency());
            }

            @Override public Call.StatsHistory getStatsHistory() {
                return Jni.nDumpStatsHistory();
            }
        };

        String getPlatformName();

        int getNetworkLatency();

        Call.StatsHistory getStatsHistory();
    }
}
