/*
 * Turns a call reference (hash) into a CallSession and hands it on to the consent stage. onRun
 * checks the network and binds the service. onServiceBound starts the fetch and keeps the request
 * so cancel can abort it. onReady optionally dispatches a case report, and fetchReferenceFor
 * optionally fetches an invitation before proceedToConsent. Each asynchronous callback first
 * checks ACTIVE and returns otherwise, so answers that arrive after a cancel or failure change
 * nothing.
 */
package com.lanmezo.universal.scenario.callstep;

import android.text.TextUtils;
import android.util.Log;

import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.call.CallBuilder;
import com.lanmezo.universal.call.CallSession;
import com.lanmezo.universal.guest.ConferenceInvitationResponse;
import com.lanmezo.universal.guest.GuestRequestManager;
import com.lanmezo.universal.internal.report.ReportDispatcher;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.ScenarioService;
import com.lanmezo.universal.scenario.Step;

/**
 * Fetches invitation details from hash
 */
public class FetchReferenceStep extends Step implements GuestRequestManager.RequestCallback {

    /**
     * Carries the call reference; create checks that it is not empty.
     */
    private final CallBuilder reference;
    /**
     * Holds the in-flight fetch so cancel can abort it; onReady and onFailure set it back to null
     * when the fetch completes.
     */
    private retrofit2.Call<String> pendingReference;

    private FetchReferenceStep(CallBuilder reference) {
        this.reference = reference;
    }

    /**
     * An empty reference is logged and yields null instead of a step.
     */
    public static Step create(CallBuilder reference) {
        if (TextUtils.isEmpty(reference.getCallReference())) {
            UniversalSdk.getLogger().error("[hash] must not be null");
            return null;
        }
        return new FetchReferenceStep(reference);
    }

    @Override
    public void onFailure() {
        // Cleared before the state check, so a later cancel does not try to cancel a finished
        // request.
        pendingReference = null;
        if (!FetchReferenceStep.this.hasState(Step.StepState.ACTIVE)) {
            return;
        }
        unbindService();
        failWith();
    }

    @Override
    protected void cancel() {
        // Aborts only a request that is still pending and not already canceled, then runs the base
        // cancel.
        if (pendingReference != null && !pendingReference.isCanceled()) {
            pendingReference.cancel();
        }
        super.cancel();
    }

    @Override
    protected void onUnbind() {
        UniversalSdk.unregister(this);
    }

    @Override
    protected void onRun() {
        // Fails before bindService, so there is nothing to unbind on this path.
        if (!checkNetwork()) {
            failWith();
            return;
        }
        bindService();
    }

    @Override
    public String toString() {
        return "FetchReferenceStep{" +
                "hash='" + reference.getCallReference() + '\'' +
                '}';
    }

    @Override
    protected void onAttach(Scenario scenario) {
        UniversalSdk.register(this);
    }

    @Override
    public void onServiceBound(final ScenarioService service) {
        super.onServiceBound(service);
        Log.d("FetchReferenceStep", "onServiceConnected() called with: service = [" + service + "]");
        // This step is the callback, so the result arrives in onReady or onFailure.
        pendingReference = UniversalSdk.getGuestRequestManager().fetchReference(reference, this);
    }

    /**
     * Order: an optional case report, whose returned id becomes the case report id, then
     * fetchReferenceFor. When dispatchCaseReport returns false no callback will come, so the fetch
     * continues directly.
     */
    @Override
    public void onReady(final CallSession session) {
        pendingReference = null;
        if (!FetchReferenceStep.this.hasState(Step.StepState.ACTIVE)) {
            return;
        }
        // The return value tells whether a report was started; only then does its callback
        // continue the flow.
        boolean reporting = ReportDispatcher.dispatchCaseReport(session,
                new ReportDispatcher.ReportCallback() {
                    @Override
                    public void onSuccess(String id) {
                        if (!FetchReferenceStep.this.hasState(Step.StepState.ACTIVE)) {
                            return;
                        }
                        Log.d("FetchReferenceStep", "onCaseReportSuccess() called with: id = [" + id + "]");
                        session.config.setCaseReportId(id);
                        fetchReferenceFor(session);
                    }

                    @Override
                    public void onError() {
                        if (!FetchReferenceStep.this.hasState(Step.StepState.ACTIVE)) {
                            return;
                        }
                        Log.e("FetchReferenceStep", "onCaseReportError: ");
                        unbindService();
                        failWith();
                    }
                });

        if (!reporting) {
            fetchReferenceFor(session);
        }
    }

    private void fetchReferenceFor(final CallSession session) {
        // With an invitation id set, the invitation is fetched first. Its fields overwrite the config,
        // and the case report is sent again without a callback before consent.
        if (session.config.getInvitationId() != null) {
            UniversalSdk.getGuestRequestManager().fetchInvitation(session, new GuestRequestManager.InvitationListener() {
                @Override
                public void onInvitation(ConferenceInvitationResponse invitation) {
                    if (!FetchReferenceStep.this.hasState(Step.StepState.ACTIVE)) {
                        return;
                    }
                    // These invitation values replace the config entries. The link code becomes
                    // the user suffix that ConnectStep sets later.
                    session.config.setMeetingPointId(invitation.getMpi());
                    session.config.setCallUri(invitation.getHostLogin());
                    session.config.setLinkCode(invitation.getSuffix());
                    session.config.setCaseReportId(invitation.getCaseReportId());
                    // Sent with a null callback, so nothing waits for its outcome and consent
                    // follows at once.
                    ReportDispatcher.dispatchCaseReport(session, null);
                    proceedToConsent(session);
                }

                @Override
                public void onFailure() {
                    if (!FetchReferenceStep.this.hasState(Step.StepState.ACTIVE)) {
                        return;
                    }
                    unbindService();
                    failWith();
                }
            });
        } else {
            proceedToConsent(session);
        }
    }

    private void proceedToConsent(CallSession session) {
        // createConsentStep may skip consent and return the permission step or a ConnectStep
        // directly.
        succeed(ConsentStep.createConsentStep(session));
    }
}
