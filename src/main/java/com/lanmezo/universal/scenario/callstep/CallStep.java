/*
 * Drives one call inside a scenario. Once the scenario service is bound and Rtcc reports
 * CONNECTED, a subclass's execute() places or joins the call, while subscribed bus handlers follow
 * call status, audio, video, participants and data-channel traffic. onAttach registers for events
 * and starts recording, device monitoring and USB device listening, and onUnbind reverses each of
 * these. Inbound data-channel actions pass through handleAction, which either consumes them by
 * acting on the call and the shared session.callState, or forwards them to the registered
 * ActionListeners; the same listeners are also scanned to tell whether a given Activity is
 * showing. An ENDED status reports the call, opens the survey and disconnects, and the IDLE status
 * that follows unbinds and succeeds the step.
 */
package com.lanmezo.universal.scenario.callstep;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lanmezo.universal.ReportStrings;
import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.ar.ArConfig;
import com.lanmezo.universal.ar.ArCoreState;
import com.lanmezo.universal.ar.ArIgnored;
import com.lanmezo.universal.ar.ArStart;
import com.lanmezo.universal.call.CallSession;
import com.lanmezo.universal.call.JsonHelper;
import com.lanmezo.universal.event.CallReportEvent;
import com.lanmezo.universal.internal.callhelpers.CallUtils;
import com.lanmezo.universal.internal.callhelpers.DeviceInfo;
import com.lanmezo.universal.internal.callhelpers.ShareRestartListener;
import com.lanmezo.universal.internal.location.LocationService;
import com.lanmezo.universal.internal.messaging.Message;
import com.lanmezo.universal.internal.messaging.MessageStore;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.model.DeviceMonitoring;
import com.lanmezo.universal.internal.model.MessageSerializer;
import com.lanmezo.universal.internal.model.StateReport;
import com.lanmezo.universal.internal.proposition.Proposition;
import com.lanmezo.universal.internal.report.ReportDispatcher;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.internal.ui.CameraMode;
import com.lanmezo.universal.internal.ui.ScreenCaptureProducer;
import com.lanmezo.universal.internal.ui.SurveyActivity;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;
import com.lanmezo.universal.internal.view.ProducerView;
import com.lanmezo.universal.internal.view.ViewUtils;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.ScenarioService;
import com.lanmezo.universal.scenario.Step;
import com.lanmezo.uvc.Device;
import com.lanmezo.uvc.DeviceListener;
import com.lanmezo.uvc.DeviceManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.midanex.sdk.AudioControl;
import net.midanex.sdk.Call;
import net.midanex.sdk.DataChannel;
import net.midanex.sdk.MeetingPoint;
import net.midanex.sdk.Participant;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.ScreenshareProducer;
import net.midanex.sdk.User;
import net.midanex.sdk.VideoProducer;
import net.midanex.sdk.eventbus.Subscribe;
import net.midanex.sdk.camera.LeveledLogger;
import net.midanex.sdk.camera.SynchronizedPool;
import net.midanex.sdk.event.call.AudioEvent;
import net.midanex.sdk.event.call.AudioRouteEvent;
import net.midanex.sdk.event.call.ParticipantsEvent;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.call.VideoEvent;
import net.midanex.sdk.event.call.VideoProfileEvent;
import net.midanex.sdk.event.datachannel.DataChannelInBandEvent;
import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;
import net.midanex.sdk.event.presence.RegistrationEvent;

/**
 * Abstract base whose subclasses supply execute(); as a DeviceListener it also keeps a
 * ProducerView for the most recently attached USB device.
 */
public abstract class CallStep extends Step implements Step.StepInfoProvider, DeviceListener {

    protected final Context context = UniversalSdk.getContext();
    protected final Rtcc rtcc = Rtcc.instance();
    private final DataChannel dataChannel = rtcc.dataChannel();
    /**
     * Pool of reusable payloads with capacity 20; onDataChannelInbandEvent pops one, builds a new
     * one when the pool is empty, and pushes it back after handling, so listeners only ever get
     * payload.value and never the pooled object.
     */
    private final SynchronizedPool<DataChannelAction.Payload> actionPool = new SynchronizedPool<>(20);
    /**
     * Besides receiving actions, these listeners are probed by type in hasActiveActivity, so an
     * Activity that adds itself here counts as showing. Every access locks the list itself.
     */
    private final List<ActionListener> listeners = Collections.synchronizedList(new ArrayList<ActionListener>());
    private final CallSession session;
    private final RecordingStrategy recordingStrategy;
    private final DeviceMonitoring deviceMonitoring;

    /**
     * Remote participants from the last ACTIVE ParticipantsEvent, compared with the next event to
     * detect that everyone has left.
     */
    private Participant[] remoteParticipants;
    /**
     * Replaced on every attach and cleared on detach only when the detached device is the same
     * instance.
     */
    private ProducerView deviceView;

    /**
     * Scenario.attendeeCall is static, so the role of the most recently built step decides whether
     * handleAction limits every step to annotation actions. The recording strategy is created here
     * but only starts in onAttach.
     */
    CallStep(CallSession session) {
        this.session = session;
        this.recordingStrategy = RecordingStrategy.create(this);
        Scenario.attendeeCall = session.config.getRole() == CallSession.Role.ATTENDEE;

        deviceMonitoring = DeviceMonitoring.create(UniversalSdk.getContext(), rtcc.user());
    }

    @Override
    public void onServiceBound(ScenarioService service) {
        super.onServiceBound(service);
        // Stops here when hasState(ACTIVE) returns false.
        if (!hasState(Step.StepState.ACTIVE)) return;

        // Any other status, NETWORK_LOST included, unbinds and fails the step, so execute() only
        // runs on a live connection.
        if (rtcc.status() != Rtcc.Status.CONNECTED) {
            unbindService();
            failWithMessage("CallStep needs a Rtcc Status set to CONNECTED");
        } else {
            execute();
        }
    }

    /**
     * Runs only from onServiceBound, with the step ACTIVE and Rtcc CONNECTED. The protected
     * helpers callUid, applyCallOptions and applyMeetingOptions each pass a freshly built
     * buildCallOptions() to the call layer.
     */
    protected abstract void execute();

    @Override
    public CallSession getInfo() {
        return session;
    }

    @Override
    protected void cancel() {
        // What cancel does depends on the connection state. Connecting and disconnecting states
        // just disconnect. A connected state acts on the current call, or disconnects if there is
        // none. IDLE unbinds and fails the step.
        switch (rtcc.status()) {
            case CONNECTING:
            case DISCONNECTING:
                rtcc.disconnect();
                break;

            case CONNECTED:
            case NETWORK_LOST:

                Call current = rtcc.call().getCall();

                if (current == null) {
                    rtcc.disconnect();
                    break;
                }

                session.callState.active = true;

                switch (current.getStatus()) {
                    case ACTIVE:
                    case PROCEEDING:
                    case CREATING:
                        // In a conference, an admin local participant kicks every participant the
                        // quality monitor lists before hanging up; a non-admin just hangs up.
                        if (current.isConference()) {
                            final Participant admin = current.getQualityMonitor().getLocalParticipant();
                            if (admin != null && admin.isAdmin()) {
                                final Participant[] participants = current.getQualityMonitor().getParticipants();
                                for (int i = 0; i < participants.length; i++) {
                                    participants[i].kick();
                                }
                            }
                        }
                        current.hangup2();
                        break;

                    // A call still ringing is refused with deny2 instead of being hung up.
                    case RINGING:
                        current.deny2();
                        break;

                    // An ended call only disconnects; any other call status leaves the call
                    // untouched.
                    case ENDED:
                        rtcc.disconnect();
                        break;
                }
                break;

            case IDLE:
                unbindService();
                failWith();
                break;

            default:
                break;
        }
    }

    @Override
    public void onServiceDisconnected() {
        super.onServiceDisconnected();
    }

    @Override
    protected void onUnbind() {
        // Listeners are cleared first, so after unbinding no reset or action reaches an activity
        // that registered with this step.
        clearListeners();
        UniversalSdk.unregister(this);

        recordingStrategy.stop();

        DeviceMonitoring.stop(deviceMonitoring);

        DeviceManager.instance(context).removeDeviceListener(this);
        DeviceManager.instance(context).stop();
    }

    @Override
    protected void onRun() {
        // AR_START in handleAction answers with an UNKNOWN reason while the ARCore state is still
        // unknown; the availability check starts here, before the service is bound.
        UniversalSdk.getArBridge().checkArCoreAvailability();
        bindService();
    }

    @Override
    protected void showLoadingScreen() {
        Call current = rtcc.call().getCall();
        Rtcc.Status status = rtcc.status();

        // With an ACTIVE call the call screen opens in place of the loading screen; in any status
        // other than CONNECTED or NETWORK_LOST nothing is shown.
        if (status == Rtcc.Status.CONNECTED || status == Rtcc.Status.NETWORK_LOST) {
            if (current != null && current.getStatus() == Call.CallStatus.ACTIVE) {
                CallActivity.startCallActivity(context);
            } else {
                super.showLoadingScreen();
            }
        }
    }

    @Subscribe
    public void onAudioEvent(final AudioEvent audioEvent) {

        // Mute state goes to the peer only for an ACTIVE call, but listeners are reset for every
        // audio event.
        if (audioEvent.getCall().getStatus() == Call.CallStatus.ACTIVE) {
            (audioEvent.isMuted() ? DataChannelAction.STARTED_MUTE : DataChannelAction.STOPPED_MUTE).send();
        }
        notifyListeners();
    }

    @Subscribe
    public void onAudioRouteEvent(final AudioRouteEvent audioEvent) {
        // Only HEADSET and SPEAKER routes are reported to the peer; any other route just resets
        // listeners.
        switch (audioEvent.getRoute()) {
            case HEADSET:
                DataChannelAction.CHANGED_SOUND_TO_HEADSET.send(dataChannel);
                break;

            case SPEAKER:
                DataChannelAction.CHANGED_SOUND_TO_SPEAKER.send(dataChannel);
                break;
        }
        notifyListeners();
    }

    @Subscribe
    public void onCallStatusEvent(final StatusEvent statusEvent) {
        switch (statusEvent.getStatus()) {
            // CREATING attaches the media options and ENDED detaches them, so they are bound for
            // the life of the call.
            case CREATING:
                session.mediaOptions.attach(this);
                break;

            case ACTIVE:
                // On activation the peer gets the current mute state and an IP address request,
                // device status is pushed, and then the call screen opens.
                if (statusEvent.getCall().getShareControl().isRecorderMuted()) {
                    DataChannelAction.STARTED_MUTE.send(dataChannel);
                }
                DataChannelAction.GET_IP_ADDRESS.send(dataChannel);
                DeviceMonitoring.sendStatus(deviceMonitoring);

                CallActivity.startCallActivity(UniversalSdk.getContext());
                notifyService();
                break;


            // After the CallReportEvent and survey, disconnect leads to an IDLE status, which
            // onRtccStatus turns into unbinding and success.
            case ENDED:
                session.mediaOptions.detach(this);
                DeviceMonitoring.stop(deviceMonitoring);
                CallUtils.reportCallEnd(statusEvent, context);

                rtcc.bus().post(new CallReportEvent(statusEvent.getCall()));
                SurveyActivity.start(context, session);

                UniversalSdk.getCallTracker().onCallEnded();
                rtcc.disconnect();
                break;
        }

        // Every status, including those the switch ignores, is forwarded to ReportDispatcher.
        ReportDispatcher.onStatusEvent(statusEvent, session);
    }

    @Subscribe
    public void onDataChannelInbandEvent(final DataChannelInBandEvent inBandEvent) {
        // With no current call, in-band data is dropped before any payload is taken from the pool.
        final Call call = rtcc.call().getCall();
        if (call == null) {
            return;
        }

        DataChannelAction.Payload payload = actionPool.pop();
        if (payload == null) {
            payload = new DataChannelAction.Payload();
        }

        // valueOf parses the raw bytes and fills payload.value; a null result means unrecognised
        // data, which is skipped while the payload still returns to the pool.
        final DataChannelAction action = DataChannelAction.valueOf(inBandEvent.getData(), payload);
        if (action != null) {
            final LeveledLogger logger = UniversalSdk.getLogger();
            if (logger.isDebugEnabled()) {
                logger.debug("onDataChannelInbandEvent " + action + " " + payload.value);
            }
            handleAction(call, payload, action);
        }
        actionPool.push(payload);
    }

    /**
     * Hook for out-of-band actions other than PROPOSITION; empty here.
     */
    protected void onUnhandledAction(DataChannelAction action) {
    }

    /**
     * Hook for out-of-band data that parses to no action; empty here.
     */
    protected void onUnhandledOutOfBand(DataChannelOutOfBandEvent outOfBand) {
    }

    @Subscribe
    public final void onDataChannelOutOfBandEvent(DataChannelOutOfBandEvent outOfBand) {
        final DataChannelAction.Payload payload = new DataChannelAction.Payload();
        final DataChannelAction action = DataChannelAction.valueOf(outOfBand.getData(), payload);
        if (action != null) {
            switch (action) {
                case PROPOSITION:
                    // A PROPOSITION with no current call, or with any other message type, is
                    // dropped and reaches neither hook.
                    if (rtcc.call().getCall() != null) {
                        // propositions are only accepted with this message type
                        if (outOfBand.getType() == 1337) {
                            final Proposition proposition = Proposition.fromJson(payload.value, session.usecase);
                            if (proposition != null) {
                                // CREATED replaces the stored proposition; DELETED clears it only
                                // when the ids match, so deleting "b" while "a" is stored keeps
                                // "a". Any parsed proposition, whatever its state, is then posted
                                // on the bus.
                                if (proposition.is(Proposition.State.CREATED)) {
                                    session.callState.proposition = proposition;
                                } else if (proposition.is(Proposition.State.DELETED)) {
                                    final Proposition current = session.callState.proposition;
                                    if (current != null && current.id() != null && current.id().equals(proposition.id())) {
                                        session.callState.proposition = null;
                                    }
                                }
                                rtcc.bus().post(proposition);
                            }
                        }
                    }
                    break;

                default:
                    onUnhandledAction(action);
                    break;
            }
        } else {
            onUnhandledOutOfBand(outOfBand);
        }
    }

    @Override
    public void onDeviceAttached(Device device) {
        Log.d("CallStep", "onDeviceAttached() called with: device = [" + device + "]");
        // Each attach replaces the previous view, even when a different device is still attached.
        deviceView = new ProducerView(context, device, session);
    }

    @Override
    public void onDeviceDetached(Device device) {
        Log.d("CallStep", "onDeviceDetached() called with: device = [" + device + "]");
        // The comparison is by reference, so only the device object that built the view clears it.
        if (deviceView != null && deviceView.getDevice() == device) {
            deviceView = null;
        }
    }

    @Override
    public void onDevicePermissionDenied(Device device) {

    }

    @Override
    public void onDevicePermissionGranted(Device device) {
        Log.d("CallStep", "onDevicePermissionGranted() called with: device = [" + device + "]");
    }

    @Subscribe
    public void onParticipantsEvent(final ParticipantsEvent event) {
        final Call call = event.getCall();
        // Participant changes are ignored unless the call is ACTIVE.
        if (call.getStatus() != Call.CallStatus.ACTIVE) {
            return;
        }

        final Participant user = call.getQualityMonitor().getLocalParticipant();
        final Participant[] latest = event.getParticipants();
        // A drop from a non-empty to an empty remote list means everyone else left, so the call is
        // cancelled; a first event that is already empty does not cancel.
        if (remoteParticipants != null && remoteParticipants.length > 0 && latest.length == 0) {
            cancel();
        }
        remoteParticipants = latest;

        final Usecase.ActiveSpeaker activeSpeaker = session.usecase.getActiveSpeaker();
        // Only an admin applies locks: GUEST locks the first remote participant and HOST locks the
        // local one. This method never unlocks anyone.
        if (user.isAdmin() && activeSpeaker != null) {
            switch (activeSpeaker) {
                case GUEST:
                    if (latest.length > 0) {
                        final Participant remote = latest[0];
                        if (!remote.isLocked()) {
                            remote.setLocked(true);
                        }
                    }
                    break;
                case HOST:
                    if (!user.isLocked()) {
                        user.setLocked(true);
                    }
            }
        }
    }

    @Subscribe
    public void onRegistrationEvent(RegistrationEvent event) {
    }


    @Subscribe
    public void onRtccStatus(Rtcc.Status status) {
        // The service is notified on every status before the status-specific work.
        notifyService();
        switch (status) {
            case CONNECTED:
                DeviceMonitoring.sendStatus(deviceMonitoring);
                break;
            // IDLE is where a normal call end finishes, after the ENDED branch of
            // onCallStatusEvent has disconnected.
            case IDLE:
                unbindService();
                succeed();
                break;
        }
    }

    @Subscribe
    public void onVideoEvent(final VideoEvent videoEvent) {
        // Disabled video clears the connected flag; enabled video clears the video-paused flag.
        if (!videoEvent.isEnabled()) {
            session.callState.connected = false;
        }
        if (videoEvent.isEnabled()) {
            session.callState.videoPausedForShare = false;
        }
    }

    @Subscribe
    public void onVideoProfileEvent(final VideoProfileEvent videoProfileEvent) {
        final AudioControl.VideoProfile videoProfile;
        // VGA, WVGA and HD_720 all map to VGA, and every other profile maps to QVGA. The result is
        // written to the call parameters, and only while capturing is it also pushed to the
        // producer, if that producer is one of the two view types.
        switch (videoProfileEvent.getProfile()) {
            case VGA:
            case WVGA:
            case HD_720:
                videoProfile = AudioControl.VideoProfile.VGA;
                break;

            default:
                videoProfile = AudioControl.VideoProfile.QVGA;
        }

        videoProfileEvent.getCall().getParameters().setVideoProfile(videoProfile);
        final AudioControl control = videoProfileEvent.getCall().getAudioControl();
        final VideoProducer video = control.getVideoProducer();
        if (control.isCapturing()) {
            if (video instanceof MyVideoProducerCameraView) {
                ((MyVideoProducerCameraView) video).setProfile(videoProfile);
            } else if (video instanceof ProducerView) {
                ((ProducerView) video).setProfile(videoProfile);
            }
        }
    }

    /**
     * SD maps to QVGA and MD to VGA; other profiles keep the defaults. Video is enabled only with
     * a capture source and isCameraEnabled TRUE, and audio only when isMuted is FALSE, so null
     * settings disable both. For example, REAR capture with camera true and mute null gives the
     * back camera with video on and audio off.
     */
    protected Call.CallParameters buildCallOptions() {
        Call.CallParameters options = new Call.CallParameters();

        switch (session.getVideoProfile()) {
            case SD:
                options.setVideoProfile(AudioControl.VideoProfile.QVGA);
                break;
            case MD:
                options.setVideoProfile(AudioControl.VideoProfile.VGA);
                break;
        }

        final Usecase.VideoCapture videoCapture = session.getVideoCapture();
        if (videoCapture == null) {
            options.setVideoEnabled(false);
        } else {
            switch (videoCapture) {
                case FRONT:
                    options.setCameraSource(AudioControl.CameraSource.FRONT);
                    break;
                case REAR:
                    options.setCameraSource(AudioControl.CameraSource.BACK);
                    break;
            }
        }


        final Boolean cameraEnabled = session.isCameraEnabled();
        options.setVideoEnabled(cameraEnabled != null && cameraEnabled && videoCapture != null);

        final Boolean mute = session.isMuted();
        options.setAudioEnabled(mute != null && !mute);

        return options;
    }


    public ProducerView getDeviceView() {
        return deviceView;
    }

    /**
     * Registers for bus events and starts recording, monitoring and USB device listening.
     * onUnbind stops each of these.
     */
    @Override
    protected void onAttach(Scenario scenario) {
        UniversalSdk.register(this);

        recordingStrategy.start(scenario);
        DeviceMonitoring.start(deviceMonitoring);

        DeviceManager.instance(context).addDeviceListener(this);
        DeviceManager.instance(context).start();
    }

    protected void applyCallOptions(Call call) {
        call.accept3(buildCallOptions());
    }

    protected void callUid(String uid) {
        rtcc.call().callUid(uid, buildCallOptions());
    }

    private void stopScreencast(final Call call) {
        // Below Lollipop the platform has no screen capture API, so only the STOPPED_SCREENCAST
        // notice is sent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            DataChannelAction.STOPPED_SCREENCAST.send(dataChannel);
            return;
        }
        final ScreenshareModule control = call.getVideoControl();
        final ScreenshareProducer producer = control.getProducer();
        final boolean sending = control.isSending();
        call.getParameters().getExtras();
        final CameraMode current = session.callState.callView;

        // Capture stops only when a screen-capture producer is sending and the view is SCREEN; in
        // every other case the peer is just told the screencast stopped.
        if (sending && producer instanceof ScreenCaptureProducer && current == CameraMode.SCREEN) {
            ScreenCaptureProducer.stop(context);
            session.callState.callView = null;

            stopSharing(call);
        } else {
            DataChannelAction.STOPPED_SCREENCAST.send(dataChannel);
        }
    }

    private void stopSharing(final Call call) {
        final AudioControl controller = call.getAudioControl();
        final ScreenshareModule control = call.getVideoControl();

        // With a non-empty internal URL the view switches to WEB, and the producer is neither
        // released nor stopped.
        if (!TextUtils.isEmpty(session.callState.internalUrl)) {
            session.callState.callView = CameraMode.WEB;
        } else {
            session.callState.callView = null;

            // The flag is consumed once. A restart listener is registered only if the camera
            // is not capturing, and before the share producer is released.
            if (session.callState.videoPausedForShare) {
                session.callState.videoPausedForShare = false;

                if (!controller.isCapturing()) {
                    rtcc.bus().register(new ShareRestartListener(call));
                }
            }

            control.releaseProducer();
            control.stop();
        }
    }

    protected void applyMeetingOptions(MeetingPoint point) {
        point.submit(buildCallOptions());
    }

    /**
     * Returns true when the action is consumed here. A break from the outer switch, or an action
     * it does not list, falls through to notifyAction and returns false. For attendees, anything
     * other than the annotation actions returns false before any listener sees it.
     */
    private boolean handleAction(final Call call, final DataChannelAction.Payload payload, final DataChannelAction action) {
        // attendees only handle annotation actions
        if (Scenario.attendeeCall) {
            switch (action) {
                case POINTER:
                case POINTER2:
                case DRAW:
                case DRAW2:
                case DROP:
                case DROP2:
                case ERASE:
                    break;

                default:
                    return false;
            }
        }

        switch (action) {
            case PROPERTIES:
                DataChannelAction.PROPERTIES.send(dataChannel, new Object[]{
                        new DeviceInfo(context).toJson()
                });
                // falls through
            case IP_ADDRESS:
                return true;

            case START_MUTE:
                // START_MUTE mutes only when not already muted and otherwise re-sends STARTED_MUTE
                // to the peer; STOP_MUTE mirrors this with the opposite state.
                if (!call.getShareControl().isRecorderMuted()) {
                    call.getShareControl().muteRecorder(true);
                } else {
                    DataChannelAction.STARTED_MUTE.send(dataChannel);
                }
                return true;

            case STOP_MUTE:
                if (call.getShareControl().isRecorderMuted()) {
                    call.getShareControl().muteRecorder(false);
                } else {
                    DataChannelAction.STOPPED_MUTE.send(dataChannel);
                }
                return true;

            case GET_IP_ADDRESS:
                final User user = rtcc.user();
                // Without a user, the IP_ADDRESS reply carries an empty string.
                DataChannelAction.IP_ADDRESS.send(dataChannel, new Object[]{user != null ? user.getServerSid() : ""});
                return true;

            case START_SCREENCAST:
                // Without the call screen, the request is stored and the screen is opened so it
                // can act on it; with the screen showing, the action is forwarded to its listener.
                if (!hasActiveActivity(CallActivity.class)) {
                    session.callState.screencastRequested = true;

                    CallActivity.startCallActivity(context);
                    return true;
                }
                break;

            // The screencast request is cleared whether the call screen is shown or not.
            case STOP_SCREENCAST:
                session.callState.screencastRequested = false;

                // Without the call screen the screencast is stopped here; with it showing, the
                // listener receives STOP_SCREENCAST.
                if (!hasActiveActivity(CallActivity.class)) {
                    stopScreencast(call);
                    return true;
                }
                break;

            case STOP_SHARE:
            case STOP_PICTURE:
                final ScreenshareModule control = call.getVideoControl();
                final ScreenshareProducer producer = control.getProducer();
                // Only screen-capture producers are affected. Any other producer sends the action
                // straight to the listeners with the screencast request left as is.
                if (producer instanceof ScreenCaptureProducer) {
                    session.callState.screencastRequested = false;

                    if (!hasActiveActivity(CallActivity.class)) {
                        stopScreencast(call);
                        return true;
                    }
                }
                break;

            case START_HOLD:
            case STOP_HOLD:
            case ZOOM_CAMERA:
            case SNAPSHOT:
                // These four actions apply only when the video producer is a ProducerView; with
                // any other producer they reach the listeners.
                final VideoProducer video = call.getAudioControl().getVideoProducer();
                if (video instanceof ProducerView) {
                    final ProducerView producerView = (ProducerView) video;

                    switch (action) {
                        case START_HOLD:
                            producerView.pause();
                            return true;

                        case STOP_HOLD:
                            producerView.resume();
                            return true;

                        case SNAPSHOT:
                            producerView.takeSnapshot();
                            return true;

                        case ZOOM_CAMERA:
                            // zoom value is a 4 digit hex percentage
                            final String value = payload.value;
                            if (value != null && value.length() == 4 && producerView.isZoomSupported()) {
                                if (!producerView.isPaused()) {
                                    // The value must be exactly four hex digits; other lengths and
                                    // other characters are ignored. For example "0064" parses to
                                    // 100 before conversion. Zoom is not changed while the view is
                                    // paused, but the action is still consumed.
                                    try {
                                        producerView.setZoom(ViewUtils.percentToRatio(Integer.valueOf(payload.value, 16)));
                                    } catch (NumberFormatException ignored) {
                                        // not a hex value: no zoom
                                    }
                                }
                            }
                            return true;
                    }
                }
                break;

            case START_COLLIMATOR:
                // The collimator flag is stored and confirmed to the peer, and because of the
                // break the action also reaches the listeners; STOP_COLLIMATOR works the same way.
                session.callState.collimatorStarted = true;
                DataChannelAction.STARTED_COLLIMATOR.send(dataChannel);
                break;

            case STOP_COLLIMATOR:
                session.callState.collimatorStarted = false;
                DataChannelAction.STOPPED_COLLIMATOR.send(dataChannel);
                break;

            case GET_STATE:
                DataChannelAction.STATE.send(StateReport.from(session).toJson());
                return true;

            case GET_DEVICE_STATUS:
                DeviceMonitoring.sendStatus(deviceMonitoring);
                return true;

            case MESSAGING:
                // Unparseable messages are dropped. A parsed message goes to the call's message
                // store, and a toast shows its content only when the call screen is not showing.
                final Message.Incoming message = MessageSerializer.fromJson(payload.value);
                if (message == null) {
                    return true;
                }

                MessageStore.getInstance(rtcc, call).addIncomingMessage(message);

                if (!hasActiveActivity(CallActivity.class)) {
                    Toast.makeText(context, message.getContent(), Toast.LENGTH_LONG).show();
                }
                return true;

            case LOCATION_POPUP_DENY:
            case LOCATION_SERVICES_DENY:
                // Both denials show a toast and are then forwarded to the listeners.
                Toast.makeText(context, ReportStrings.universal_location_request_denied, Toast.LENGTH_LONG).show();
                break;

            case START_LOCATION:
                // Consumed here only when the call screen is absent, marking location shared; with
                // the screen showing, the listener receives it and locationShared is left as is.
                if (!hasActiveActivity(CallActivity.class)) {
                    session.callState.locationShared = true;
                    return true;
                }
                break;

            case STOP_LOCATION:
                session.callState.locationShared = false;
                // STOP_LOCATION clears the flag and stops the location service whether or not the
                // call screen is showing.
                LocationService.stop(context);
                return true;

            case USB_CAMERA_ENABLE:
                DataChannelAction.USB_CAMERA_ENABLED.send(dataChannel);
                session.callState.usbCameraEnabled = true;
                break;

            case USB_CAMERA_DISABLE:
                DataChannelAction.USB_CAMERA_DISABLED.send(dataChannel);
                session.callState.usbCameraEnabled = false;

                // The producer is reset only when a ProducerView is the current video producer.
                if (call.getAudioControl().getVideoProducer() instanceof ProducerView) {
                    call.getAudioControl().resetProducer();
                }
                break;

            case AR_START:
                // If the AR screen already shows, AR_STARTED is sent again. Otherwise checks run
                // in order and the first failing one names the ignore reason: unknown state,
                // unsupported, call screen hidden, camera not capturing, camera not BACK. Only
                // when all pass is the config stored and the action forwarded.
                if (hasActiveActivity(UniversalSdk.getArBridge().getActivityClass())) {
                    DataChannelAction.AR_STARTED.send(dataChannel);
                } else {
                    if (UniversalSdk.getArBridge().getArCoreState() == ArCoreState.UNKNOWN) {
                        DataChannelAction.AR_START_IGNORED.send(dataChannel, new Object[]{ArIgnored.UNKNOWN.toJson()});
                    } else if (UniversalSdk.getArBridge().isArCoreUnsupported()) {
                        DataChannelAction.AR_START_IGNORED.send(dataChannel, new Object[]{ArIgnored.UNSUPPORTED.toJson()});
                    } else if (!hasActiveActivity(CallActivity.class)) {
                        DataChannelAction.AR_START_IGNORED.send(dataChannel, new Object[]{ArIgnored.BACKGROUND.toJson()});
                    } else if (!call.getAudioControl().isCapturing()) {
                        DataChannelAction.AR_START_IGNORED.send(dataChannel, new Object[]{ArIgnored.CAMERA_OFF.toJson()});
                    } else if (call.getParameters().getCameraSource() != AudioControl.CameraSource.BACK) {
                        DataChannelAction.AR_START_IGNORED.send(dataChannel, new Object[]{ArIgnored.CAMERA_SOURCE.toJson()});
                    } else {
                        session.callState.arConfig = ArConfig.with(JsonHelper.fromJson(ArStart.class, payload.value));
                        break;
                    }
                }
                return true;

            case AR_STOP:
                // With no config the peer gets AR_STOPPED directly. With a config, it is cleared,
                // and the action then goes to the AR screen's listener if that screen is showing;
                // otherwise AR_STOPPED is sent here.
                if (session.callState.arConfig == null) {
                    DataChannelAction.AR_STOPPED.send(dataChannel);
                } else {
                    session.callState.arConfig = null;
                    if (hasActiveActivity(UniversalSdk.getArBridge().getActivityClass())) {
                        break;
                    } else {
                        DataChannelAction.AR_STOPPED.send(dataChannel);
                    }
                }
                return true;
        }

        notifyAction(action, payload.value);
        return false;
    }

    private void clearListeners() {
        // Every method locks the list itself, which Collections.synchronizedList requires for
        // iteration and which keeps clear and contains-then-add atomic.
        synchronized (listeners) {
            listeners.clear();
        }
    }

    private void notifyListeners() {
        synchronized (listeners) {
            // Unlike notifyAction, reset reaches every listener, including activities that are
            // finishing.
            for (final ActionListener listener : listeners) {
                listener.onReset();
            }
        }
    }

    public void addListener(final ActionListener listener) {
        synchronized (listeners) {
            // Adding the same listener twice leaves a single entry.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(final ActionListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * A finishing activity or one changing configuration does not count, so during a rotation the
     * call screen is treated as absent. WeakReference entries are unwrapped before the type check,
     * and a null class gives false.
     */
    private boolean hasActiveActivity(final Class<? extends Activity> clazz) {
        if (clazz == null) {
            return false;
        }
        synchronized (listeners) {
            for (final Object listener : listeners) {
                final Object value = listener instanceof WeakReference ? ((WeakReference) listener).get() : listener;
                if (clazz.isInstance(value)) {
                    final Activity activity = (Activity) value;
                    if (activity.isChangingConfigurations() || activity.isFinishing()) {
                        continue;
                    }
                    return true;
                }
            }
            return false;
        }
    }

    private void notifyAction(final DataChannelAction action, final String value) {
        synchronized (listeners) {
            for (final ActionListener listener : listeners) {
                // Activities that are finishing or changing configuration are skipped; every other
                // listener receives the action.
                if (listener instanceof Activity) {
                    final Activity activity = (Activity) listener;
                    if (activity.isChangingConfigurations() || activity.isFinishing()) {
                        continue;
                    }
                }

                listener.onAction(action, value);
            }
        }
    }

    /**
     * Sends the string's bytes in the platform default charset to one uid. A false return is only
     * logged, never retried or thrown, and a null value fails at getBytes.
     */
    protected static void sendPayload(final String recipient, final String value) {
        final DataChannel dataChannel = Rtcc.instance().dataChannel();
        if (!dataChannel.sendToUid(value.getBytes(), 0, recipient)) {
            UniversalSdk.getLogger().error("Error while sending DataChannel message to `" + recipient + "` payload: `" + value + "`");
        }
    }

    /**
     * onReset follows audio and audio-route events; onAction receives the actions handleAction did
     * not consume.
     */
    public interface ActionListener {
        void onReset();

        void onAction(DataChannelAction action, String payload);
    }
}
