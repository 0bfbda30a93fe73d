/*
 * Host side of a CODE (pincode) call. create requires an access code and a guest-ready message
 * with a guest uid, and also an MPI when the scenario is active. In that case execute hosts the
 * meeting point named by the MPI; otherwise it calls the guest uid directly. Meeting point
 * handlers act only on locked meeting points: HOSTED applies the meeting options, JOIN accepts the
 * sender, and errors cancel. When the call ends, the access code is deleted if the use case
 * enables automatic deletion.
 */
package com.lanmezo.universal.scenario.callstep;

import android.text.TextUtils;
import android.util.Log;

import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.agent.Code;
import com.lanmezo.universal.agent.PincodeDeleteListener;
import com.lanmezo.universal.call.CallSession;
import com.lanmezo.universal.fcm.messages.GuestReady;

import net.midanex.sdk.Call;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.meetingpoint.ErrorEvent;
import net.midanex.sdk.event.meetingpoint.RequestEvent;
import net.midanex.sdk.eventbus.Subscribe;

public class HostPincodeCallStep extends CallStep {

    /**
     * Supplies the MPI to host and is the code deleted after the call.
     */
    private final Code code;
    /**
     * Called directly when the scenario is not active.
     */
    private final String guestUid;

    private HostPincodeCallStep(CallSession session, Code code, String guestUid) {
        super(session);
        this.code = code;
        this.guestUid = guestUid;
    }

    /**
     * Returns null unless there is an access code and a guest-ready message with a non-empty guest
     * uid. When the scenario is active, the MPI is also required because execute hosts that meeting
     * point.
     */
    public static HostPincodeCallStep create(CallSession session) {
        Code code = session.config.getAccessCode();
        if (code == null) {
            return null;
        }
        GuestReady guestReady = session.config.getGuestReady();
        if (guestReady == null) {
            return null;
        }
        if (session.isScenarioActive() && TextUtils.isEmpty(code.getMpi())) {
            UniversalSdk.getLogger().error("[mpid] must not be null to call on MVS");
            return null;
        }
        String guestUid = guestReady.getGuestUid();
        if (TextUtils.isEmpty(guestUid)) {
            return null;
        }
        return new HostPincodeCallStep(session, code, guestUid);
    }

    @Override
    @Subscribe
    public void onCallStatusEvent(StatusEvent event) {
        super.onCallStatusEvent(event);
        switch (event.getStatus()) {
            case ENDED:
                // The deletion runs without waiting, and its success or failure is ignored.
                if (getInfo().usecase.isPincodeDeletedAuto()) {
                    UniversalSdk.getAgentManager().deleteCode(code, new PincodeDeleteListener() {
                        @Override
                        public void onSuccess(PincodeDeleteListener.PincodeDeleteSuccess deleteResult) { /* not required */ }

                        @Override
                        public void onFailure(PincodeDeleteListener.PincodeDeleteCall deleteResult) { /* not required */ }
                    });
                }
                break;
        }
    }

    @Subscribe
    public void onMeetingPointErrorEvent(ErrorEvent event) {
        if (!event.getMeetingPoint().isLocked()) {
            return;
        }
        UniversalSdk.getLogger().error(event.getError());
        cancel();
    }

    @Subscribe
    public void onMeetingPointRequestEvent(RequestEvent event) {
        if (!event.getMeetingPoint().isLocked()) {
            return;
        }
        UniversalSdk.getLogger().debug(event.toString());
        String id = event.getSenderId();
        switch (event.getType()) {
            case JOIN:
                // A JOIN without a sender id is ignored, because accept needs that id.
                if (id != null) {
                    event.getMeetingPoint().accept(id);
                    applyMeetingOptions(event.getMeetingPoint());
                }
                break;
        }
    }

    @Subscribe
    public void onMeetingPointStatusEvent(net.midanex.sdk.event.meetingpoint.StatusEvent event) {
        if (!event.getMeetingPoint().isLocked()) {
            return;
        }
        switch (event.getStatus()) {
            // Flow for the active scenario: execute hosts, HOSTED starts the conference call as
            // host, then a guest's JOIN is accepted.
            case HOSTED:
                applyMeetingOptions(event.getMeetingPoint());
                break;
        }
    }

    @Override
    protected Call.CallParameters buildCallOptions() {
        // Starts from the base call parameters and overrides only the uid.
        Call.CallParameters callOptions = super.buildCallOptions();
        callOptions.setUid(1);
        return callOptions;

    }

    @Override
    protected void execute() {
        Log.d("HostPincodeCallStep", "execute() called");
        // With an active scenario the meeting point named by the MPI is hosted; otherwise the guest
        // uid is called.
        if (getInfo().isScenarioActive()) {
            String mpi = code.getMpi();
            // Hosting is asynchronous; the later HOSTED status event applies the meeting options.
            rtcc.meetingPoint().asHost(mpi).host();
        } else {
            callUid(guestUid);
        }
    }
}
