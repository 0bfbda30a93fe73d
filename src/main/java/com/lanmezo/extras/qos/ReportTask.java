/*
 * Background body of the report stage: gathers the call's statistics history and each check's
 * measured values and statuses into one QualityOfService object. It then sends that object through
 * QualityReporter with a ReportCallback, which finishes the stage. The check fields are read from
 * the background thread after the earlier stages have ended.
 */
package com.lanmezo.extras.qos;

import android.os.SystemClock;

import com.lanmezo.universal.quality.QualityOfService;
import com.lanmezo.universal.quality.QualityReporter;

import java.util.ArrayList;
import java.util.List;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

class ReportTask implements Runnable {

    final AuditService service;
    final OverallCheck check;

    ReportTask(AuditService service, OverallCheck check) {
        this.service = service;
        this.check = check;
    }

    @Override
    public void run() {
        SystemClock.sleep(200);

        // Only NQI and FPS entries are kept, each wrapped in its QualityOfService type; other
        // entry types are skipped, and a null history leaves both lists empty.
        final Call.StatsHistory history = Rtcc.instance().stats().getStatsHistory();
        List<QualityOfService.Nqi> nqis = new ArrayList<>();
        List<QualityOfService.Fps> fps = new ArrayList<>();
        if (history != null) {
            for (Call.StatsHistory.Entry entry : history.entries()) {
                if (entry instanceof Call.StatsHistory.NqiEntry) {
                    nqis.add(new QualityOfService.Nqi((Call.StatsHistory.NqiEntry)entry));
                } else if (entry instanceof Call.StatsHistory.FpsEntry) {
                    fps.add(new QualityOfService.Fps((Call.StatsHistory.FpsEntry) entry));
                }
            }
        }

        QualityOfService qos = new QualityOfService();
        // Each metric is copied with its status, mapped by toQualityStatus, so UNDEFINED statuses
        // appear as null in the report.
        qos.status = AuditService.toQualityStatus(service.session.overallCheck.combine());
        qos.hardwareStatus = AuditService.toQualityStatus(service.session.hardwareCheck.evaluate());
        qos.hardwareCpuCoreSpeedKHz = service.session.hardwareCheck.cpuFrequency;
        qos.hardwareCpuCoreSpeedKHzStatus = AuditService.toQualityStatus(service.session.hardwareCheck.checkCpu());
        qos.hardwareCpuCoreCount = service.session.hardwareCheck.cpuCount;
        qos.hardwareCpuCoreCountStatus = AuditService.toQualityStatus(service.session.hardwareCheck.checkCpu());
        qos.hardwareTotalRam = service.session.hardwareCheck.memoryBytes;
        qos.hardwareTotalRamStatus = AuditService.toQualityStatus(service.session.hardwareCheck.checkMemory());
        qos.hardwareBatteryLevel = service.session.hardwareCheck.batteryLevel;
        qos.hardwareBatteryLevelStatus = AuditService.toQualityStatus(service.session.hardwareCheck.checkBattery());
        qos.cameraStatus = AuditService.toQualityStatus(service.session.cameraCheck.evaluate());
        qos.cameraFlashlight = service.session.cameraCheck.hasTorch;
        qos.cameraAutofocus = service.session.cameraCheck.hasAutoFocus;
        qos.cameraZoom = service.session.cameraCheck.maxZoom;
        qos.cameraUsb = service.session.cameraCheck.hasUsbHost;
        qos.networkStatus = AuditService.toQualityStatus(service.session.networkCheck.evaluate());
        // A missing network type is reported as UNKNOWN rather than null.
        qos.networkType = (service.session.networkCheck.networkType != null)? service.session.networkCheck.networkType : QualityOfService.NetworkType.UNKNOWN;
        qos.networkTypeStatus = AuditService.toQualityStatus(service.session.networkCheck.checkNetwork());
        qos.networkPlatform = service.session.networkCheck.location;
        qos.networkLatency = service.session.networkCheck.latency;
        qos.networkLatencyStatus = AuditService.toQualityStatus(service.session.networkCheck.checkLatency());
        // Call values and statuses are read even when the call stage was aborted, because
        // advance() lets an aborted call stage through to the report.
        qos.callStatus = AuditService.toQualityStatus(service.session.callStage.evaluate());
        qos.callUplink = service.session.callStage.getUplink();
        qos.callUplinkStatus = AuditService.toQualityStatus(service.session.callStage.getUplinkStatus());
        qos.callDownlink = service.session.callStage.getDownlink();
        qos.callDownlinkStatus = AuditService.toQualityStatus(service.session.callStage.getDownlinkStatus());
        qos.nqi = nqis;
        qos.fps = fps;

        // The callback may complete or abort the stage; it checks isCurrentStage itself, so a
        // result that arrives after the audit stopped is ignored.
        QualityReporter.send(qos, new ReportCallback(this));
    }

}
