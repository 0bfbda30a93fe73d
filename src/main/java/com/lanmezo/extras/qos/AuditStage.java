package com.lanmezo.extras.qos;

/**
 * One step of the audit. A stage starts PENDING; AuditService moves it to ACTIVE, then to DONE or
 * ABORTED. Its verdict is worked out by evaluate() from what the stage collected.
 */
abstract class AuditStage {

    private AuditSession.StageState state = AuditSession.StageState.PENDING;

    AuditSession.StageState getState() {
        return state;
    }

    boolean is(AuditSession.StageState state) {
        return this.state == state;
    }

    void begin() {
        state = AuditSession.StageState.ACTIVE;
    }

    void complete() {
        state = AuditSession.StageState.DONE;
    }

    void abort() {
        state = AuditSession.StageState.ABORTED;
    }

    abstract AuditSession.MetricStatus evaluate();
}
