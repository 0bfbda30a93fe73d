package com.lanmezo.extras.qos;

/**
 * One step of the audit. A stage starts PENDING; AuditService moves it to ACTIVE, then to DONE or
 * ABORTED. Its verdict is worked out by evaluate() from what the stage collected.
 */
abstract class AuditStage extends AuditLifecycle {

    abstract AuditSession.MetricStatus evaluate();
}
