package com.lanmezo.extras.qos;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

class DeviceCheck extends AuditStage {

    int batteryLevel;
    long memoryBytes;
    int cpuCount;
    long cpuFrequency;

    @Override
    AuditSession.MetricStatus evaluate() {
        switch (getState()) {
            case DONE: {
                AuditSession.MetricStatus cpu = checkCpu();
                AuditSession.MetricStatus memory = checkMemory();
                AuditSession.MetricStatus battery = checkBattery();

                // Any sub-check below SUCCESS gives WARNING, never FAILURE. Only an ABORTED stage
                // fails.
                return cpu == AuditSession.MetricStatus.SUCCESS && memory == AuditSession.MetricStatus.SUCCESS && battery == AuditSession.MetricStatus.SUCCESS ? AuditSession.MetricStatus.SUCCESS : AuditSession.MetricStatus.WARNING;
            }

            case ABORTED:
                return AuditSession.MetricStatus.FAILURE;

            default:
                return AuditSession.MetricStatus.UNDEFINED;
        }
    }

    AuditSession.MetricStatus checkCpu() {
        // Quad-core and faster
        if (cpuCount >= 4 && cpuFrequency >= 1_000_000L) {
            return AuditSession.MetricStatus.SUCCESS;
            // Dual-core and faster
        } else if (cpuCount >= 2 && cpuFrequency >= 1_300_000L) {
            return AuditSession.MetricStatus.SUCCESS;
        }
        return AuditSession.MetricStatus.WARNING;
    }

    AuditSession.MetricStatus checkMemory() {
        // 1 GB+
        return memoryBytes >= 1024 * 1024 * 1024 ? AuditSession.MetricStatus.SUCCESS : AuditSession.MetricStatus.WARNING;
    }

    AuditSession.MetricStatus checkBattery() {
        // batteryLevel is a percentage. It stays 0 when no battery intent was returned, which
        // gives WARNING.
        return batteryLevel >= 15 ? AuditSession.MetricStatus.SUCCESS : AuditSession.MetricStatus.WARNING;
    }

    static void collect(Context context, DeviceCheck target) {
        target.cpuCount = DeviceInfo.getCpuCount();
        target.cpuFrequency = DeviceInfo.getMaxCpuFreq();
        // bucketMemory returns MB, so this converts to bytes. For example, 3072 gives 3221225472.
        target.memoryBytes = bucketMemory(DeviceInfo.getTotalMemory(context)) * 1024 * 1024L;

        // A null receiver registers nothing and returns the current sticky battery intent.
        final Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus != null) {
            final int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            final int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Scales to a percentage. For example, level 45 on scale 50 gives 90.
            target.batteryLevel = level * 100 / scale;
        }
    }

    /**
     * Rounds total memory up to a nominal size and returns MB. 2.8 GB gives 3072. Exact boundaries
     * such as 2.0 match no strict range and reach ceil, giving 2048. A -1 read gives 512.
     */
    private static long bucketMemory(long bytes) {
        float GB = bytes / (1024f * 1024f * 1024f);
        if (GB > 4 && GB < 5) return 5 * 1024; // round 4-5 GB up to 5 GB
        if (GB > 3.44f && GB < 4) return 4 * 1024; // round 3.44-4 GB up to 4 GB
        if (GB > 3 && GB < 3.44f) return (long) (3.5f * 1024); // round 3.00-3.44 GB up to 3.5 GB
        if (GB > 2.5f && GB < 3) return 3 * 1024; // round 2.5-3 GB up to 3 GB
        if (GB > 2 && GB < 2.5f) return (long) (2.5f * 1024); // round 2-2.5 GB up to 2.5 GB
        if (GB > 1.5f && GB < 2) return 2 * 1024; // round 1.5-2 GB up to 2 GB
        if (GB > 1 && GB < 1.5f) return (long) (1.5f * 1024); // round 1-1.5 GB up to 1.5 GB
        if (GB > 0.75f && GB < 1) return 1024; // round 0.75-1 GB up to 1 GB
        if (GB > 0.5f && GB < 0.75f) return (long) (0.75f * 1024); // round 0.5-0.75 GB up to 0.75 GB
        if (GB <= 0.5f) return (long) (0.5f * 1024); // round 0-0.5 GB up to 0.5 GB
        // round anything else up to the next whole GB
        return (long) (Math.ceil(GB) * 1024);
    }
}
