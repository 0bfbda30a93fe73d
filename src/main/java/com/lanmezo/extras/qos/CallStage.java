package com.lanmezo.extras.qos;

import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import net.midanex.sdk.Call;

/**
 * The live test-call stage. AuditService records the engine's quality indicator every 500 ms while
 * the call is ACTIVE; sampling ends after a fixed window counted from the first sample, well before
 * the service's 60 s watchdog.
 *
 * <p>Indicator scale (the engine's {@code Call.QualityIndicator}, {@code local} = outgoing/uplink,
 * {@code remote} = incoming/downlink), one value per direction:
 * <ul>
 *     <li>0: no media, or the client is not connected: FAILURE</li>
 *     <li>1 and 2: bad: FAILURE</li>
 *     <li>3: fair: WARNING</li>
 *     <li>4 and 5: good: SUCCESS</li>
 * </ul>
 * Values below 0 count as 0 and values above 5 as 5.
 */
class CallStage extends AuditStage {

    static final int MAX_INDICATOR = 5;
    static final long SAMPLING_WINDOW_MS = TimeUnit.SECONDS.toMillis(20);

    private long firstSampleTime = -1;
    private Call.QualityIndicator liveResult;
    private int sampleCount;
    private long uplinkSum;
    private long downlinkSum;

    CallStage() {
    }

    static AuditSession.MetricStatus statusOf(int indicatorValue) {
        if (indicatorValue >= 4) {
            return AuditSession.MetricStatus.SUCCESS;
        } else if (indicatorValue == 3) {
            return AuditSession.MetricStatus.WARNING;
        }
        return AuditSession.MetricStatus.FAILURE;
    }

    void record(Call.QualityIndicator indicator) {
        if (firstSampleTime < 0) {
            firstSampleTime = SystemClock.elapsedRealtime();
        }
        liveResult = indicator;
        sampleCount++;
        uplinkSum += clamp(indicator.local);
        downlinkSum += clamp(indicator.remote);
    }

    /**
     * Sampling is finished once the window has passed since the first sample.
     */
    boolean isDone() {
        return firstSampleTime >= 0 && SystemClock.elapsedRealtime() - firstSampleTime >= SAMPLING_WINDOW_MS;
    }

    /**
     * Seconds left in the sampling window; the whole window before the first sample.
     */
    long getEta() {
        if (firstSampleTime < 0) {
            return TimeUnit.MILLISECONDS.toSeconds(SAMPLING_WINDOW_MS);
        }
        long left = SAMPLING_WINDOW_MS - (SystemClock.elapsedRealtime() - firstSampleTime);
        return Math.max(0L, (left + 999L) / 1000L);
    }

    /**
     * The latest sample, or null before the first one.
     */
    Call.QualityIndicator getLiveResult() {
        return liveResult;
    }

    AuditSession.MetricStatus getLiveOutStatus() {
        return liveResult != null ? statusOf(liveResult.local) : AuditSession.MetricStatus.UNDEFINED;
    }

    AuditSession.MetricStatus getLiveInStatus() {
        return liveResult != null ? statusOf(liveResult.remote) : AuditSession.MetricStatus.UNDEFINED;
    }

    /**
     * Mean outgoing indicator over the samples, 0 without a sample.
     */
    double getUplink() {
        return sampleCount > 0 ? (double) uplinkSum / sampleCount : 0d;
    }

    double getDownlink() {
        return sampleCount > 0 ? (double) downlinkSum / sampleCount : 0d;
    }

    /**
     * Status of the rounded mean outgoing indicator, UNDEFINED without a sample.
     */
    AuditSession.MetricStatus getUplinkStatus() {
        return sampleCount > 0 ? statusOf((int) Math.round(getUplink())) : AuditSession.MetricStatus.UNDEFINED;
    }

    AuditSession.MetricStatus getDownlinkStatus() {
        return sampleCount > 0 ? statusOf((int) Math.round(getDownlink())) : AuditSession.MetricStatus.UNDEFINED;
    }

    @Override
    AuditSession.MetricStatus evaluate() {
        switch (getState()) {
            case DONE: {
                // The worse direction wins.
                AuditSession.MetricStatus out = getUplinkStatus();
                AuditSession.MetricStatus in = getDownlinkStatus();
                return out.compareTo(in) >= 0 ? out : in;
            }

            case ABORTED:
                return AuditSession.MetricStatus.FAILURE;

            default:
                return AuditSession.MetricStatus.UNDEFINED;
        }
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(MAX_INDICATOR, value));
    }
}
