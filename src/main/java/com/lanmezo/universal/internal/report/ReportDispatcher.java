/*
 * Sends call events to a case-report backend as create and update requests through a
 * CaseReportApi. Each public entry point reads the case report id and role, builds a CaseReport
 * payload and picks an endpoint. Host reports use updateCaseReportByToken with the signed-in
 * agent's AuthHash and environment. Guest and attendee reports use the external endpoints with an
 * ApiToken made from the session's call reference and the session's environment. Only
 * dispatchCaseReport's guest path creates a report and reads the response; every other request is
 * enqueued with a NoOpCallback, so its outcome is ignored.
 */
package com.lanmezo.universal.internal.report;

import android.location.Location;
import android.text.TextUtils;

import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.agent.AgentProfile;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.api.ApiFactory;
import com.lanmezo.universal.api.ApiToken;
import com.lanmezo.universal.api.AuthHash;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.api.NoOpCallback;
import com.lanmezo.universal.call.CallSession;
import com.lanmezo.universal.call.CallSession.Role;
import com.lanmezo.universal.consent.Consent;
import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.internal.messaging.Message;
import com.lanmezo.universal.internal.model.CallState;
import com.lanmezo.universal.internal.ui.ScreenCaptureProducer;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;
import com.lanmezo.universal.internal.view.MyVideoProducerPlayerView;
import com.lanmezo.universal.internal.view.PausableProducerView;

import retrofit2.Callback;
import retrofit2.Response;

import net.midanex.sdk.AudioControl;
import net.midanex.sdk.Call;
import net.midanex.sdk.RecordingModule;
import net.midanex.sdk.User;
import net.midanex.sdk.VideoProducer;
import net.midanex.sdk.event.call.StatusEvent;

/**
 * Holds no state: every method is static, and each request builds its own service, so calls from
 * different sessions or environments do not share anything here.
 */
public class ReportDispatcher {


    /**
     * The case report id comes from the GuestReady message, not from a session, and is not checked
     * for emptiness before sending.
     */
    public static void reportCallAccepted(AgentProfile agent, GuestReady gr){
        CaseReport cr = CaseReport.callAccepted();
        sendReadyWithReport(agent, gr, cr);
    }

    /**
     * Same path as reportCallAccepted with the callDeclined payload, sent as the signed-in agent.
     */
    public static void reportCallDeclined(AgentProfile agent, GuestReady gr){
        CaseReport cr = CaseReport.callDeclined();
        sendReadyWithReport(agent, gr, cr);
    }

    /**
     * Returns a new service on every call; host paths pass the agent's environment and guest or
     * attendee paths pass the session's environment.
     */
    private static CaseReportApi createService(Environment env){
        return ApiFactory.createService(CaseReportApi.class, env);
    }

    /**
     * Shared by the accepted and declined reports; authentication comes from the agent's token and
     * the request's result is discarded.
     */
    private static void sendReadyWithReport(AgentProfile agent, GuestReady gr, CaseReport cr){
        CaseReportApi caseReportApi = createService(agent.getEnvironment());
        caseReportApi.updateCaseReportByToken(AuthHash.from(agent.getToken()), gr.getCaseReportId(), cr).enqueue(new NoOpCallback<>());
    }

    /**
     * This differs from reportCallAccepted only in the payload, which is guestReadyNotification
     * instead of callAccepted.
     */
    public static void sendReady(AgentProfile agent, GuestReady gr){
        // Same endpoint and authentication as sendReadyWithReport; the response is ignored.
        CaseReportApi caseReportApi = createService(agent.getEnvironment());
        caseReportApi.updateCaseReportByToken(AuthHash.from(agent.getToken()), gr.getCaseReportId(), CaseReport.guestReadyNotification()).enqueue(new NoOpCallback<>());
    }

    /**
     * Used with isAcdDistribution by dispatchCaseReport to choose the guest payload for a new case
     * report.
     */
    private static boolean isCodeDistribution(CallSession session){
        return session.usecase.getCallDistribution() == Usecase.CallDistribution.CODE;
    }

    private static boolean isAcdDistribution(CallSession session){
      return session.usecase.getCallDistribution() == Usecase.CallDistribution.ACD;
    }

    /**
     * Sends the invitation payload to the external endpoint, authenticated by the call reference
     * rather than by an agent.
     */
    private static void reportAttendeeInvitation(CallSession session){
        String caseReportId = session.getCaseReportId();
        if (!TextUtils.isEmpty(caseReportId)){
            CaseReportApi caseReportApi = createService(session.getEnvironment());
            CaseReport cr = CaseReport.withAttendeeInvitation(session);
            caseReportApi.updateExternalCaseReport(ApiToken.from(session.config.getCallReference()), caseReportId, cr).enqueue(new NoOpCallback<>());
        }
    }

    /**
     * Reached from dispatchCaseReport for the HOST role; it updates an existing report with the
     * fromHost payload instead of creating one.
     */
    private static void reportHostReferenceFetched(CallSession session){
        UniversalSdk sdk = UniversalSdk.getInstance();
        AgentProfile profile = sdk.getAgent();
        // Host-side reports authenticate with the signed-in agent, using its environment and
        // AuthHash. Without an agent, or without a case report id (as on the
        // status and button paths), the report is dropped silently.
        if (profile == null || TextUtils.isEmpty(session.getCaseReportId())) {
            return;
        }
        CaseReportApi caseReportApi = createService(profile.getEnvironment());
        CaseReport cr = CaseReport.fromHost();
        caseReportApi.updateCaseReportByToken(AuthHash.from(profile.getToken()), session.getCaseReportId(), cr).enqueue(new NoOpCallback<>());
    }

    /**
     * Called from reportCallActive for attendees; the payload is built from both the session and
     * the SDK Call.
     */
    private static void reportAttendeeCallActive(CallSession session, Call call, String caseReportId){
        CaseReportApi caseReportApi = createService(session.getEnvironment());
        CaseReport cr = CaseReport.attendeeJoined(session, call);
        caseReportApi.updateExternalCaseReport(ApiToken.from(session.config.getCallReference()), caseReportId, cr).enqueue(new NoOpCallback<>());
    }

    /**
     * Unlike the host and guest end paths, no end reason is read from the Call; attendeeLeft is
     * built from the session alone.
     */
    private static void reportAttendeeEnded(CallSession session, String caseReportId){
        CaseReportApi caseReportApi = createService(session.getEnvironment());
        CaseReport cr = CaseReport.attendeeLeft(session);
        caseReportApi.updateExternalCaseReport(ApiToken.from(session.config.getCallReference()), caseReportId, cr).enqueue(new NoOpCallback<>());
    }

    /**
     * Returns true only for GUEST, the one role that creates a report and may later invoke
     * reportCallback. On false the callback is never touched. For a GUEST whose response is
     * successful but has no body, neither onSuccess nor onError fires.
     */
    public static boolean dispatchCaseReport(CallSession session, ReportCallback reportCallback){
        CaseReport cr;
        switch (session.config.getRole()){

            case HOST:
                reportHostReferenceFetched(session);
                return false;
            case GUEST:
                // ACD is tested first, then CODE (pincode request payload); any other distribution
                // gets the generic guest request payload.
                if (isAcdDistribution(session)) {
                    cr = CaseReport.fromGuestReference(session);
                } else if (isCodeDistribution(session)) {
                    cr = CaseReport.fromPincodeRequest(session);
                } else {
                    cr = CaseReport.fromGuestRequest(session);
                }
                sendCaseReport(session, cr, reportCallback);
                return true;
            case ATTENDEE:
                // Attendees only report their invitation, and only when the case report id is
                // non-empty.
                reportAttendeeInvitation(session);
                return false;
        }
        // Reached only for a role that matches none of the cases above; nothing is sent for it.
        return false;
    }

    /**
     * Creates a new report through createExternalCaseReport, so no case report id is passed; the
     * new id arrives in the response body.
     */
    private static void sendCaseReport(CallSession session, CaseReport cr, ReportCallback reportCallback){
        CaseReportApi caseReportApi = createService(session.getEnvironment());

        Callback<CaseReport> callback;
        if (reportCallback != null) {
            callback = new Callback<CaseReport>() {
                @Override
                public void onResponse(retrofit2.Call<CaseReport> call, Response<CaseReport> response) {
                    // A successful HTTP status alone is not enough: with a null body the config is
                    // left unchanged and no callback method runs.
                    if(response.isSuccessful()){
                        CaseReport body = response.body();
                        if(body != null){
                            // showConsent decides the skip flag: false gives
                            // setConsentSkipped(true); true or a missing value (null) gives
                            // setConsentSkipped(false).
                            Boolean needConsent = body.data.showConsent;
                            session.config.setConsentSkipped((needConsent != null) && !needConsent);

                            // A null reference leaves any reference already on the config in place
                            // instead of clearing it.
                            String reference = body.data.reference;
                            if (reference != null) {
                                session.config.setReference(reference);
                            }
                            // Runs after the config has been updated, so the caller sees the
                            // stored consent and reference state when it receives the id.
                            reportCallback.onSuccess(body.data.id);
                        }
                    }else{
                        // When response.isSuccessful() is false the caller gets onError and the body is not
                        // read.
                        reportCallback.onError();
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<CaseReport> call, Throwable error) {
                    // Transport or conversion failures are logged first, then reported through the
                    // same onError as an unsuccessful HTTP status.
                    UniversalSdk.getLogger().error(error);
                    reportCallback.onError();
                }
            };
        } else {
            callback = new NoOpCallback<>();
        }

        // The request is asynchronous; dispatchCaseReport has returned before any callback method
        // runs.
        caseReportApi.createExternalCaseReport(ApiToken.from(session.config.getCallReference()), cr)
                .enqueue(callback);
    }

    /**
     * Nothing is sent when the id is empty; otherwise the role picks the payload: hostConnected or
     * guestConnected from the user, or attendeeConnected, which also needs the session.
     */
    public static void reportQualityChange(CallSession session, User user){
        String caseReportId = session.getCaseReportId();
        if (!TextUtils.isEmpty(caseReportId)){
            switch (session.config.getRole()){
                case HOST:
                    reportHostQuality(user, caseReportId);
                    break;
                case GUEST:
                    reportGuestQuality(session, user, caseReportId);
                    break;
                case ATTENDEE:
                    reportAttendeeQuality(session, user, caseReportId);
                    break;
            }
        }
    }

    /**
     * Updates an existing external case report with the session token.
     */
    private static void updateExternalCaseReport(CaseReportApi caseReportApi, CallSession session, String externalCaseReportId, CaseReport cr){
        // Shared by the guest and attendee quality and button reports; the token is derived from
        // the call reference on each call.
        caseReportApi.updateExternalCaseReport(ApiToken.from(session.config.getCallReference()), externalCaseReportId, cr).enqueue(new NoOpCallback<>());
    }

    private static void reportAttendeeQuality(CallSession session, User user, String externalCaseReportId){
        CaseReportApi caseReportApi = createService(session.getEnvironment());
        CaseReport cr = CaseReport.attendeeConnected(session, user);
        updateExternalCaseReport(caseReportApi, session, externalCaseReportId, cr);
    }

    private static void reportGuestQuality(CallSession session, User user, String externalCaseReportId) {
        CaseReportApi caseReportApi = createService(session.getEnvironment());
        CaseReport cr = CaseReport.guestConnected(user);
        updateExternalCaseReport(caseReportApi, session, externalCaseReportId, cr);
    }

    /**
     * Takes no session: endpoint, environment and authentication all come from the signed-in
     * agent, and without one the report is dropped.
     */
    private static void reportHostQuality(User user, String caseReportId) {
        UniversalSdk sdk = UniversalSdk.getInstance();
        AgentProfile profile = sdk.getAgent();
        if (profile == null) {
            return;
        }
        CaseReportApi caseReportApi = createService(profile.getEnvironment());
        CaseReport cr = CaseReport.hostConnected(user);
        caseReportApi.updateCaseReportByToken(AuthHash.from(profile.getToken()), caseReportId, cr).enqueue(new NoOpCallback<>());
    }

    // Report Status changes
    public static void onStatusEvent(StatusEvent event, CallSession session){
        // Only ACTIVE and ENDED produce reports; other statuses are ignored. The id is checked
        // once here, so the helpers below assume it is non-empty.
        String caseReportId = session.getCaseReportId();
        if (!TextUtils.isEmpty(caseReportId)){
            switch (event.getStatus()){
                case ACTIVE:
                    reportCallActive(session, event.getCall(), caseReportId);
                    break;
                case ENDED:
                    reportCallEnded(session, event.getCall(), caseReportId);
                    break;
            }

        }
    }

      /**
       * Host and guest both send callStarted(call), but through different endpoints and
       * authentication; attendees send attendeeJoined instead.
       */
      private static void reportCallActive(CallSession session, Call call, String caseReportId){
             switch (session.config.getRole()){

                 case HOST:
                     reportHostCallActive(call, caseReportId);
                     break;
                 case GUEST:
                     reportGuestCallActive(session, call, caseReportId);
                     break;
                 case ATTENDEE:
                     reportAttendeeCallActive(session, call, caseReportId);
                     break;
             }
         }

    /**
     * Without a signed-in agent the start of the call is not reported for the host.
     */
    private static void reportHostCallActive(Call call, String caseReportId) {
        UniversalSdk sdk = UniversalSdk.getInstance();
        AgentProfile profile = sdk.getAgent();
        if (profile == null) {
            return;
        }
        CaseReportApi caseReportApi = createService(profile.getEnvironment());
        CaseReport cr = CaseReport.callStarted(call);
        caseReportApi.updateCaseReportByToken(AuthHash.from(profile.getToken()), caseReportId, cr).enqueue(new NoOpCallback<>());
    }

    /**
     * Host and guest both report the Call's end reason (callTerminated and
     * callTerminatedWithReason respectively), while attendees report attendeeLeft.
     */
    private static void reportCallEnded(CallSession session, Call call, String caseReportId){
        switch (session.config.getRole()){

            case HOST:
                reportHostCallEnded(call, caseReportId);
                break;
            case GUEST:
                reportGuestCallEnded(session, call, caseReportId);
                break;
            case ATTENDEE:
                reportAttendeeEnded(session, caseReportId);
                break;
        }
    }

    /**
     * Same payload as the host start report, sent to the external endpoint with the call-reference
     * token.
     */
    private static void reportGuestCallActive(CallSession session, Call call, String caseReportId) {
        CaseReportApi caseReportApi = createService(session.getEnvironment());
        CaseReport cr = CaseReport.callStarted(call);
        caseReportApi.updateExternalCaseReport(ApiToken.from(session.config.getCallReference()), caseReportId, cr).enqueue(new NoOpCallback<>());
    }

    /**
     * Reads the end reason from the Call and reports it with the agent's credentials; without an
     * agent nothing is sent.
     */
    private static void reportHostCallEnded(Call call, String caseReportId) {

        UniversalSdk sdk = UniversalSdk.getInstance();
        AgentProfile profile = sdk.getAgent();
        if (profile == null) {
            return;
        }
        CaseReportApi caseReportApi = createService(profile.getEnvironment());
        CaseReport cr = CaseReport.callTerminated(call.getEndReason());
        caseReportApi.updateCaseReportByToken(AuthHash.from(profile.getToken()), caseReportId, cr).enqueue(new NoOpCallback<>());
    }

    /**
     * Builds callTerminatedWithReason from the Call's end reason and sends it to the external
     * endpoint.
     */
    private static void reportGuestCallEnded(CallSession session, Call call, String caseReportId){
        CaseReportApi caseReportApi = createService(session.getEnvironment());
        CaseReport cr = CaseReport.callTerminatedWithReason(call.getEndReason());
        caseReportApi.updateExternalCaseReport(ApiToken.from(session.config.getCallReference()), caseReportId, cr).enqueue(new NoOpCallback<>());
    }


    // Button press

    public static void reportButtonPress(CallSession session, CallButton button, boolean remote, Call call, CallState callState){
        // The case report id is read from the session throughout this class. When it is empty, no
        // button press is reported.
        String externalCaseReportId = session.getCaseReportId();
        // The whole mapping runs only with a case report id. Each case sets an action string and,
        // for some buttons, a value describing the state.
        if (!TextUtils.isEmpty(externalCaseReportId)){
        // Action stays null for any button the switch does not set, and then nothing is reported.
        // Value may stay null, as for HANGUP, ERASE and AUDIO_SOURCE, and the action is still
        // sent.
        String action = null;
        String value = null;
        // call and its audio control are dereferenced here for every button, HANGUP included, so
        // both must be non-null whenever an id exists.
        AudioControl audioControl = call.getAudioControl();
        VideoProducer videoSource = audioControl.getVideoProducer();
        switch (button){
            case ERASE:
                if (remote){
                    action="remote-erase";
                }else{
                    action="erase";
                }
                break;
            case HANGUP:
                action="hangup";
                break;
            // Remote uses the call state's audio flag; local uses the share control's recorder:
            // not muted maps to "on", muted to "off".
            case MICRO:
                if (remote){
                    action = "remote-sound";
                }else{
                    action = "micro";
                }
                if (remote){
                    value = callState.isAudioEnabled() ? "on" : "off";
                }else{
                    value = !call.getShareControl().isRecorderMuted() ? "on" : "off";
                }
                break;
            // Remote: video enabled maps to "off", disabled to "on". Local: a started audio
            // control maps to "off", otherwise "on".
            case VIDEO:
                if (remote){
                    action = "remote-video";
                }else{
                    action = "pause";
                }
                if (remote){
                    value = callState.isVideoEnabled() ? "off" : "on";
                }else{
                    value = audioControl.isStarted() ? "off" : "on";
                }
                break;
            case VIDEO_PAUSE_RESUME:
                if (remote){
                    action = "remote-pause";
                }else{
                    action = "pause";
                }
                // Starts false, so a remote call state that is not paused, or a local producer
                // that cannot report pausing, yields "on".
                boolean isVideoPaused = false;
                if (remote){
                    isVideoPaused = callState.isVideoPaused();
                }else{
                    // Locally, the paused state is only known when the audio control is enabled
                    // and the producer is a PausableProducerView. Otherwise isVideoPaused stays false
                    // and the value is "on".
                    if (audioControl.isStarted()) {
                        if (videoSource instanceof PausableProducerView) {
                            isVideoPaused = ((PausableProducerView) videoSource).isPaused();
                        }
                    }
                }
                value = isVideoPaused ? "off" : "on";
                break;
            case FLASH:
                if (remote){
                    action = "remote-light";
                }else{
                    action = "remote-light";
                }
                // Locally the flash is only read when the audio control is started and the
                // producer is a camera view; otherwise it counts as off and the value is "on".
                boolean isFlashOn = false;
                if (remote){
                    isFlashOn = callState.isFlashEnabled();
                }else{
                    if (audioControl.isStarted()) {
                        if (videoSource instanceof MyVideoProducerCameraView) {
                            isFlashOn = ((MyVideoProducerCameraView) videoSource).isFlashEnabled();
                        }
                    }
                }
                value = isFlashOn ? "off" : "on";
                break;
            case SHARE_MEDIA:
                if (remote){
                    action = "remote-picker";
                }else{
                    action = "remote-picker";
                }
                // Remote sharing is true if video is being received or the call state says media
                // is shared; local sharing is true if video is being sent or the producer is a
                // player view. Sharing maps to "off", otherwise "selecting".
                boolean isSharing = false;
                if (remote){
                    isSharing = call.getVideoControl().isReceiving() || callState.isSharingMedia();
                }else{
                    isSharing = call.getVideoControl().isSending() || videoSource instanceof MyVideoProducerPlayerView;
                }
                value = isSharing ? "off" : "selecting";
                break;
            case AUDIO_SOURCE:
                action = "toggle-speaker";
                break;
            case VIDEO_SOURCE:
                action = "toggle-camera";
                // Anything other than REAR, including a null source, is reported as "front".
                // Locally, a producer that is not a camera view leaves value null while the action
                // is still sent.
                if (remote){
                    value = callState.getCameraSource() != AudioControl.CameraSource.REAR ? "front" : "rear";
                }else if (videoSource instanceof MyVideoProducerCameraView) {
                    value = ((MyVideoProducerCameraView) videoSource).getSource() != AudioControl.CameraSource.REAR ? "front" : "rear";
                }
                break;
            case SHARE_STOP:
                action = "local-share";
                value = "off";
                break;
            // Paused or inactive recording gives "play"; only active and unpaused recording gives
            // "pause".
            case RECORDING_PAUSE_RESUME:
                action = "local-record";
                RecordingModule recording = call.getQualityMonitor().getMedia();
                boolean paused = recording.isPaused() || !recording.isActive();
                value = paused ? "play" : "pause";
                break;
            case SNAPSHOT:
                if (remote){
                    action = "remote-snapshot";
                }else{
                    action = "snapshot";
                }
                value = "on";
                break;
            // GEOLOCATION, SAVE_MEDIA, SHARE_PHOTO and SHARE_PICTURE report only remote presses; a
            // local press leaves action null, so nothing is sent.
            case GEOLOCATION:
                if (remote){
                    action = "mobile-geoloc";
                }
                break;
            case SAVE_MEDIA:
                if (remote){
                    action = "remote-save";
                }
                break;
            case SHARE_PHOTO:
                if (remote){
                    action = "remote-photo";
                    value = "on";
                }
                break;
            case SHARE_PICTURE:
                if (remote){
                    action = "remote-gallery-picture";
                    value = "on";
                }
                break;
            case SCREENCAST:
                if (remote){
                    action = "remote-screencast";
                }else{
                    action = "screencast";
                }
                // Remotely, both conditions must hold, receiving video and the call state
                // screencasting, before the value becomes "off".
                boolean isScreenCasting;
                if (remote){
                    isScreenCasting = call.getVideoControl().isReceiving() && callState.isScreencasting();
                }else{
                    // Locally, only the producer type decides. A ScreenCaptureProducer maps to "off".
                    isScreenCasting = call.getVideoControl().getProducer() instanceof ScreenCaptureProducer;
                }
                value = isScreenCasting ? "off" : "on";
                break;
        }
        // isEmpty covers both null and empty, so buttons left without an action are dropped here.
        if (!TextUtils.isEmpty(action)){
            reportButtonAction(session, action, value, externalCaseReportId);
        }
        }
    }

    /**
     * Builds a guest action payload and sends it through the shared external update helper.
     */
    private static void reportGuestButton(CallSession session, String action, String value, String externalCaseReportId) {
        CaseReportApi caseReportApi = createService(session.getEnvironment());
        CaseReport cr = CaseReport.withGuestAction(action, value);
        updateExternalCaseReport(caseReportApi, session, externalCaseReportId, cr);
    }

    private static void reportAttendeeButton(CallSession session, String action, String value, String externalCaseReportId){
        CaseReportApi caseReportApi = createService(session.getEnvironment());
        // A missing invitation id is sent as 0.
        Integer invitation = session.config.getInvitationId();
        int invitationId = invitation != null ? invitation : 0;

        CaseReport cr = CaseReport.withAttendeeAction(action, value, invitationId);
        updateExternalCaseReport(caseReportApi, session, externalCaseReportId, cr);
    }

    /**
     * Host button presses are dropped silently when no agent is signed in.
     */
    private static void reportHostButton(String action, String value, String caseReportId) {
        UniversalSdk sdk = UniversalSdk.getInstance();
        AgentProfile profile = sdk.getAgent();
        if (profile != null) {
            CaseReportApi caseReportApi = createService(profile.getEnvironment());
            CaseReport cr = CaseReport.withHostAction(action, value);
            caseReportApi.updateCaseReportByToken(AuthHash.from(profile.getToken()), caseReportId, cr).enqueue(new NoOpCallback<>());
        }
    }

    /**
     * Routes by role alone; the case report id was already checked in reportButtonPress.
     */
    private static void reportButtonAction(CallSession session, String action, String value, String caseReportId){
        switch (session.config.getRole()){
            case HOST:
                reportHostButton(action, value, caseReportId);
                break;
            case GUEST:
                reportGuestButton(session, action, value, caseReportId);
                break;
            case ATTENDEE:
                reportAttendeeButton(session, action, value, caseReportId);
                break;
        }
    }

    // Chat Message sent

    public static void reportOutgoingMessage(CallSession session, Message.Outgoing message) {
        // Returns before building any payload when there is no case report id.
        String externalCaseReportId = session.getCaseReportId();
        if (TextUtils.isEmpty(externalCaseReportId)) {
            return;
        }

        String autoReply = null;
        // Message content is attached only when the chat transcript is on. Otherwise chatMessageSent
        // receives null.
        if (session.isChatTranscript()) {
            autoReply = message.getContent();
        }

        CaseReportApi caseReportApi;
        CaseReport cr = CaseReport.chatMessageSent(autoReply);

        // HOST goes through the agent's credentials and returns when there is no agent; every
        // other role, guest or attendee, uses the external endpoint with the session's
        // environment.
        Role role = session.config.getRole();
        if (role == Role.HOST) {
            UniversalSdk sdk = UniversalSdk.getInstance();
            AgentProfile profile = sdk.getAgent();
            if (profile == null) {
                return;
            }
            caseReportApi = createService(profile.getEnvironment());
            caseReportApi.updateCaseReportByToken(AuthHash.from(profile.getToken()), externalCaseReportId,
                    cr).enqueue(new NoOpCallback<>());
        } else {
            caseReportApi = createService(session.getEnvironment());
            caseReportApi.updateExternalCaseReport(ApiToken.from(session.config.getCallReference()), externalCaseReportId,
                    cr).enqueue(new NoOpCallback<>());
        }
    }


    // Consent accepted/denied
    public static void reportConsent(CallSession session, Consent consent) {
        String caseReportId = session.getCaseReportId();
        // A pending consent is not reported; only a decided consent maps to CONSENT_ACCEPTED or
        // CONSENT_DENIED.
        if (TextUtils.isEmpty(caseReportId) || consent.isPending()) {
            return;
        }
        // withGuest and withAttendee below are called without using their return values, while the
        // result of withConsent is what gets sent.
        CaseReport cr = (consent.isAccepted() ? CaseReport.Data.State.CONSENT_ACCEPTED : CaseReport.Data.State.CONSENT_DENIED).toCaseReport();
        if (session.config.getRole() == Role.GUEST) {
            cr.withGuest();
        } else if (session.config.getRole() == Role.ATTENDEE) {
            // The invitation id is passed through as is, possibly null, unlike
            // reportAttendeeButton, which substitutes 0.
            cr.withAttendee(session.config.getInvitationId());
        } else {
            // Not supported
            return;
        }

        // Only guest and attendee roles reach this point; host consent is returned above without
        // sending.
        CaseReportApi caseReportApi = createService(session.getEnvironment());
        caseReportApi.updateExternalCaseReport(ApiToken.from(session.config.getCallReference()), caseReportId, cr.withConsent(consent.getId())).enqueue(new NoOpCallback<>());
    }

    // GPS Location
    public static void reportLocation(CallSession session, Location location) {
        String caseReportId = session.getCaseReportId();
        if (TextUtils.isEmpty(caseReportId)) {
            return;
        }
        // common
        CaseReport cr = CaseReport.Data.State.USER_LOCATION.toCaseReport();
        // endpoint
        if (session.config.getRole() == Role.HOST) {
            // The host payload chains withHost and withLocation on the shared USER_LOCATION report
            // and is sent with the agent's token and environment.
            UniversalSdk sdk = UniversalSdk.getInstance();
            AgentProfile profile = sdk.getAgent();
            if (profile == null) {
                return;
            }
            CaseReportApi caseReportApi = createService(profile.getEnvironment());
            caseReportApi.updateCaseReportByToken(AuthHash.from(profile.getToken()), caseReportId, cr.withHost().withLocation(location)).enqueue(new NoOpCallback<>());

        } else {
            // Guests and attendees are marked on cr before withLocation; any other role returns
            // without sending.
            if (session.config.getRole() == Role.GUEST) {
                cr.withGuest();
            } else if (session.config.getRole() == Role.ATTENDEE) {
                cr.withAttendee(session.config.getInvitationId());
            } else {
                return;
            }
            CaseReportApi caseReportApi = createService(session.getEnvironment());
            caseReportApi.updateExternalCaseReport(ApiToken.from(session.config.getCallReference()), caseReportId, cr.withLocation(location)).enqueue(new NoOpCallback<>());
        }
    }

    // Receives the outcome of creating a guest case report
    public interface ReportCallback {
        /**
         * Called when the creation response has an unsuccessful HTTP status or the request fails.
         */
        void onError();

        /**
         * Receives the id from the created report's data, after the consent flag and any returned
         * reference have been stored on the session config.
         */
        void onSuccess(String id);
    }
}
