package com.lanmezo.extras.qos;

/**
 * The state shared by an audit run and each of its stages: it starts PENDING; AuditService moves it
 * to ACTIVE, then to DONE or ABORTED.
 */
abstract class AuditLifecycle {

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
}
