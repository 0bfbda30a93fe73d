/*
 * Produces the audit's overall status by reading four stages held by the shared session and
 * evaluating each one again once this stage is done. The worst status wins: any FAILURE gives
 * FAILURE, otherwise any WARNING gives WARNING, otherwise SUCCESS.
 */
package com.lanmezo.extras.qos;

class OverallCheck extends AuditStage {

    private final AuditSession session;
    String reportUrl;

    OverallCheck(AuditSession session) {
        this.session = session;
    }

    @Override
    AuditSession.MetricStatus evaluate() {
        switch (getState()) {
            case DONE:
                return combine();

            case ABORTED:
                return AuditSession.MetricStatus.FAILURE;

            default:
                return AuditSession.MetricStatus.UNDEFINED;
        }
    }

    /**
     * UNDEFINED from an unfinished stage matches neither test, so it does not lower the result;
     * four UNDEFINED stages give SUCCESS.
     */
    AuditSession.MetricStatus combine() {
        AuditSession.MetricStatus deviceStatus = session.hardwareCheck.evaluate();
        AuditSession.MetricStatus connectStatus = session.callStage.evaluate();
        AuditSession.MetricStatus networkStatus = session.networkCheck.evaluate();
        AuditSession.MetricStatus cameraStatus = session.cameraCheck.evaluate();

        if (deviceStatus == AuditSession.MetricStatus.FAILURE || connectStatus == AuditSession.MetricStatus.FAILURE || networkStatus == AuditSession.MetricStatus.FAILURE || cameraStatus == AuditSession.MetricStatus.FAILURE) {
            return AuditSession.MetricStatus.FAILURE;
        } else if (deviceStatus == AuditSession.MetricStatus.WARNING || connectStatus == AuditSession.MetricStatus.WARNING || networkStatus == AuditSession.MetricStatus.WARNING || cameraStatus == AuditSession.MetricStatus.WARNING) {
            return AuditSession.MetricStatus.WARNING;
        } else {
            return AuditSession.MetricStatus.SUCCESS;
        }
    }
}
