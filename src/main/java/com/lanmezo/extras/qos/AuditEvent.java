/*
 * Event objects posted on the Rtcc bus by AuditService to report audit progress. Started, Finished
 * and Aborted mark the session's lifecycle, Step marks a stage change, and Step.Call carries one
 * call-quality sample. Every event holds the AuditSession it belongs to, so a subscriber can read
 * the whole session state from any event it receives.
 */
package com.lanmezo.extras.qos;

@SuppressWarnings("WeakerAccess")
abstract class AuditEvent {

    private final AuditSession session;

    AuditSession getSession() {
        return session;
    }

    /**
     * Private, so only the classes nested in this file can extend AuditEvent; each subclass passes
     * its session through.
     */
    private AuditEvent(AuditSession session) {
        this.session = session;
    }

    @Override
    public String toString() {
        return "AuditEvent{}";
    }

    static class Started extends AuditEvent {

        Started(AuditSession session) {
            super(session);
        }

    }

    static class Finished extends AuditEvent {

        Finished(AuditSession session) {
            super(session);
        }

    }

    static class Aborted extends AuditEvent {

        Aborted(AuditSession session) {
            super(session);
        }

    }

    @SuppressWarnings("DuplicatedCode")
    static class Step extends AuditEvent {

        private final AuditStage stage;

        AuditStage getStage() {
            return stage;
        }

        Step(AuditSession session, AuditStage stage) {
            super(session);
            this.stage = stage;
        }

        static class Call extends Step {

            private final int local;
            private final int remote;

            /**
             * local and remote are the raw sample values from the call quality indicator; they
             * stay ints and become a MetricStatus only when read, through CallStage.statusOf.
             */
            Call(AuditSession session, CallStage stage, int local, int remote) {
                super(session, stage);
                this.local = local;
                this.remote = remote;
            }

            @Override
            AuditStage getStage() {
                return getCallStage();
            }

            AuditSession.MetricStatus getLocalStatus() {
                return CallStage.statusOf(local);
            }

            AuditSession.MetricStatus getRemoteStatus() {
                return CallStage.statusOf(remote);
            }

            CallStage getCallStage() {
                // The cast holds because the only constructor accepts a CallStage.
                return (CallStage)super.getStage();
            }

        }

    }

}
