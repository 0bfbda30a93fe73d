/*
 * Shows the guest the configured consent and waits for the answer before the permission check.
 * onRun binds the service and posts a ConsentRequestEvent on the Rtcc bus. onConsentResultEvent,
 * subscribed from onAttach to onUnbind, receives the answer: it reports the answer, moves to the
 * permission step on acceptance, and unbinds and fails on refusal.
 */
package com.lanmezo.universal.scenario.callstep;

import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.call.CallSession;
import com.lanmezo.universal.consent.Consent;
import com.lanmezo.universal.consent.ConsentRequestEvent;
import com.lanmezo.universal.consent.ConsentResultEvent;
import com.lanmezo.universal.internal.report.ReportDispatcher;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.eventbus.Subscribe;

public class ConsentStep extends Step implements Step.StepInfoProvider {

    private final CallSession session;
    /**
     * Non-null whenever the step is built by createConsentStep, which checks it.
     */
    private final Consent consent;

    private ConsentStep(CallSession session, Consent consent) {
        this.session = session;
        this.consent = consent;
    }

    /**
     * HOST never sees consent. A guest sees it only when a consent is configured and the case
     * report's answer did not skip it.
     */
    static Step createConsentStep(CallSession session) {
        Usecase usecase = session.usecase;
        if (session.config.getRole() == CallSession.Role.HOST) {
            return PermissionsStep.create(session);
        }

        Consent consent = usecase.getGuest().consent;
        boolean consentSkipped = session.config.isConsentSkipped();
        if (consent != null && !consentSkipped) {
            return new ConsentStep(session, consent);
        }

        return PermissionsStep.create(session);
    }

    @Override
    protected void onUnbind() {
        UniversalSdk.unregister(this);
    }

    @Override
    protected void onRun() {
        bindService();
        Rtcc.instance().bus().post(new ConsentRequestEvent(consent));
    }

    @Subscribe
    public void onConsentResultEvent(ConsentResultEvent event) {
        Usecase usecase = session.usecase;
        if (session.config.getRole() == CallSession.Role.HOST) {
            // createConsentStep never builds this step for HOST, so a HOST here throws instead of
            // reporting an agent answer.
            throw new UnsupportedOperationException("Agent Consent Result");
        }
        Consent expected = usecase.getGuest().consent;

        Consent received = event.getConsent();
        // A result for another consent, or with no consent configured, is logged and dropped, and
        // the step keeps waiting for a matching one.
        if (expected == null || expected.getId() != received.getId()) {
            UniversalSdk.getLogger().error("Consent not matching with current configuration");
            return;
        }

        // The answer is reported before the status is looked at, so refusals are reported as well
        // as acceptances.
        ReportDispatcher.reportConsent(session, received);

        // A status other than ACCEPTED or REFUSED causes no transition.
        switch (received.getStatus()) {
            case ACCEPTED:
                UniversalSdk.getLogger().info("Consent accepted");
                succeed(PermissionsStep.create(session));
                break;
            case REFUSED:
                unbindService();
                failWithMessage("Consent refused");
                break;
        }
    }

    @Override
    protected void onAttach(Scenario scenario) {
        UniversalSdk.register(this);
    }

    @Override
    public CallSession getInfo() {
        return session;
    }
}
