package com.lanmezo.extras.qos;

/**
 * One run of the audit: its own state and the stages that AuditService runs in order (hardware,
 * camera, network, call, then the overall report). The screen reads it through
 * AuditService.getCurrentSession().
 */
class AuditSession extends AuditLifecycle {

    enum StageState {
        PENDING,
        ACTIVE,
        DONE,
        ABORTED
    }

    enum MetricStatus {
        UNDEFINED,
        SUCCESS,
        WARNING,
        FAILURE
    }

    final DeviceCheck hardwareCheck = new DeviceCheck();
    final CameraCheck cameraCheck = new CameraCheck();
    final NetworkCheck networkCheck = new NetworkCheck();
    final CallStage callStage = new CallStage();
    final OverallCheck overallCheck = new OverallCheck(this);

    /**
     * The stage that AuditService is running, or null between stages.
     */
    AuditStage currentStage;
}
