/*
 * Guest side of a CODE (pincode) call. create requires a host code and keeps it as the call
 * target. execute sends a "SIPOK@@"-prefixed payload, then asks the guest request manager what to
 * do next: CALL calls the host code as uid and no action cancels. Meeting point events count only
 * for unlocked meeting points, where an error cancels and ACCEPT applies the meeting options.
 * RINGING applies the call options.
 */
package com.lanmezo.universal.scenario.callstep;

import android.text.TextUtils;
import android.util.Log;

import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.call.CallSession;
import com.lanmezo.universal.guest.Calls;
import com.lanmezo.universal.guest.GuestRequestManager;
import com.lanmezo.universal.internal.model.CallPayload;
import com.lanmezo.universal.scenario.Step;

import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.meetingpoint.ErrorEvent;
import net.midanex.sdk.event.meetingpoint.RequestEvent;
import net.midanex.sdk.eventbus.Subscribe;

public class GuestPincodeCallStep extends CallStep {

    private final String targetId;

    private GuestPincodeCallStep(CallSession session, String targetId) {
        super(session);
        this.targetId = targetId;
    }

    /**
     * Returns null without a host code, and ConnectStep then cancels.
     */
    public static GuestPincodeCallStep create(CallSession session) {
        String hostCode = session.config.getHostCode();
        if (TextUtils.isEmpty(hostCode)) {
            return null;
        }
        return new GuestPincodeCallStep(session, hostCode);
    }

    @Override
    @Subscribe
    public void onCallStatusEvent(StatusEvent event) {
        super.onCallStatusEvent(event);
        switch (event.getStatus()) {
            case RINGING:
                applyCallOptions(event.getCall());
                break;
        }
    }

    @Subscribe
    public void onMeetingPointErrorEvent(ErrorEvent event) {
        // Events from locked meeting points are left alone; HostPincodeCallStep acts only on
        // those.
        if (!event.getMeetingPoint().isUnlocked()) {
            return;
        }
        UniversalSdk.getLogger().error(event.getError());
        cancel();
    }

    @Subscribe
    public void onMeetingPointRequestEvent(RequestEvent event) {
        if (!event.getMeetingPoint().isUnlocked()) {
            return;
        }
        UniversalSdk.getLogger().debug(event.toString());
        // Request types other than ACCEPT are only logged.
        switch (event.getType()) {
            case ACCEPT:
                applyMeetingOptions(event.getMeetingPoint());
                break;
        }
    }

    @Override
    protected void execute() {
        Log.d("GuestPincodeCallStep", "execute() called");

        String recipient = getInfo().config.getCaseId();
        if (TextUtils.isEmpty(recipient)) {
            // With no case id, the payload goes to the literal recipient "recipient".
            recipient = "recipient";
        }

        CallPayload payload = new CallPayload(UniversalSdk.getContext(), getInfo());
        String message = "SIPOK@@" + payload.serialize();
        sendPayload(recipient, message);

        // After the payload is sent, the server decides the next move: CALL calls the host code as
        // uid, and no action cancels. Answers arriving after the step left ACTIVE
        // are dropped.
        UniversalSdk.getGuestRequestManager().fetchCallAction(getInfo(), new GuestRequestManager.CallsListener() {
            @Override
            public void onAction(Calls.Action action) {
                if (!hasState(Step.StepState.ACTIVE)) {
                    return;
                }
                // Actions other than CALL are ignored and the step stays active.
                switch (action) {
                    case CALL:
                        callUid(targetId);
                        break;
                }
            }

            @Override
            public void onNoAction() {
                if (!hasState(Step.StepState.ACTIVE)) {
                    return;
                }
                cancel();
            }
        });
    }

}
