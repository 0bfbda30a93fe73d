/*
 * onCreate binds the screen to the current CallSession, CallStep and running Call, and finishes at
 * once when the session or call is missing or ended, leaving call null so the lifecycle and result
 * callbacks return early. onStart rebinds the local producer and the remote consumer each time the
 * screen comes back, and onDestroy detaches only the producer and consumer that this screen set.
 * Input arrives three ways: bus subscriptions for call, media, proposition and message events;
 * CallStep actions posted to the UI thread; and results from dialogs, pickers, permission requests
 * and screen capture. Most of these paths end in updateBars, so both button bars reflect the call
 * after each change.
 */
package com.lanmezo.universal.internal.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.lanmezo.universal.R;
import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.call.CallSession;
import com.lanmezo.universal.internal.UniversalFileProvider;
import com.lanmezo.universal.internal.callhelpers.CallUtils;
import com.lanmezo.universal.internal.location.LocationRequestDialogFragment;
import com.lanmezo.universal.internal.location.LocationService;
import com.lanmezo.universal.internal.messaging.CenterItemDecoration;
import com.lanmezo.universal.internal.messaging.Message;
import com.lanmezo.universal.internal.messaging.MessageStore;
import com.lanmezo.universal.internal.messaging.MessageSwipeCallback;
import com.lanmezo.universal.internal.messaging.MessagesDialogFragment;
import com.lanmezo.universal.internal.messaging.OverlayAdapter;
import com.lanmezo.universal.internal.messaging.TouchThroughRecyclerView;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.model.GpsRequest;
import com.lanmezo.universal.internal.proposition.Proposition;
import com.lanmezo.universal.internal.proposition.PropositionDialogFragment;
import com.lanmezo.universal.internal.report.ReportDispatcher;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.internal.view.CallButtonBar;
import com.lanmezo.universal.internal.view.CallButtonImageView;
import com.lanmezo.universal.internal.view.MyVideoConsumerThumbnailContainer;
import com.lanmezo.universal.internal.view.MyVideoConsumerView;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;
import com.lanmezo.universal.internal.view.MyVideoProducerPlayerView;
import com.lanmezo.universal.internal.view.MyVideoProducerWrapper;
import com.lanmezo.universal.internal.view.PausableProducerView;
import com.lanmezo.universal.internal.view.ProducerView;
import com.lanmezo.universal.internal.view.ThumbnailLayout;
import com.lanmezo.universal.media.Metadata;
import com.lanmezo.universal.media.SaveMediaTask;
import com.lanmezo.universal.scenario.Step;
import com.lanmezo.universal.scenario.callstep.CallStep;
import com.lanmezo.universal.util.AutoHideTimer;

import net.midanex.sdk.AudioControl;
import net.midanex.sdk.AudioModule;
import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;
import net.midanex.sdk.RecordingModule;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.VideoProducer;
import net.midanex.sdk.event.call.AudioEvent;
import net.midanex.sdk.event.call.ParticipantsEvent;
import net.midanex.sdk.event.call.ScreenshareEvent;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.call.VideoEvent;
import net.midanex.sdk.eventbus.Subscribe;

/**
 * The call screen. It shows the remote video, the local producer, the conference thumbnails, the
 * local and remote button bars and the incoming-message overlay, and hosts the call's dialogs
 * (chat, proposition, location request, media choice). It listens to the current CallStep for the
 * actions meant for the screen, and closes when the call ends.
 */
public class CallActivity extends AppCompatActivity implements CallStep.ActionListener, PropositionDialogFragment.Host,
        CallButtonBar.Listener, LocationRequestDialogFragment.LocationRequestListener,
        ShareMediaDialog.ShareMediaListener, OverlayAdapter.QuickActionListener, OverlayAdapter.OverlayClickListener {

    /**
     * Request codes for startActivityForResult, the permission request and the Play services
     * dialog; each must stay distinct because onActivityResult and onRequestPermissionsResult
     * dispatch on them.
     */
    private static final int REQUEST_CAMERA_PICTURE = 1;
    private static final int REQUEST_GALLERY_PICTURE = 2;
    private static final int REQUEST_GALLERY_VIDEO = 3;
    private static final int REQUEST_SCREEN_CAPTURE = 4;
    private static final int REQUEST_LOCATION_PERMISSION = 5;
    private static final int REQUEST_PLAY_SERVICES = 6;

    /**
     * Passed to AutoHideTimer as its delay: 5000 ms, five seconds.
     */
    private static final long CONTROLS_DELAY_MS = 5000;

    private final Rtcc rtcc = Rtcc.instance();
    private CallSession session;
    private CallStep step;
    /**
     * Set once in onCreate and cleared there when the screen finishes; the null checks in onStart,
     * onResume, onDestroy and onActivityResult rely on it.
     */
    private Call call;

    private FrameLayout videoContainer;
    private MyVideoConsumerView consumerView;
    private MyVideoConsumerThumbnailContainer thumbnails;
    private MyVideoProducerWrapper producerWrapper;
    private CallButtonBar localBar;
    private CallButtonBar remoteBar;
    private OverlayAdapter overlayAdapter;
    private AutoHideTimer controls;

    // The producers are held here: the call keeps them only weakly.
    private MyVideoProducerCameraView cameraView;
    private MyVideoProducerPlayerView playerView;
    private ScreenCaptureProducer screenCapture;
    /**
     * Output Uri of a camera capture in progress, kept from onCameraPictureChosen until the
     * REQUEST_CAMERA_PICTURE result arrives and cleared there.
     */
    private Uri cameraPictureUri;

    public static Intent createCallIntent(Context context) {
        Intent intent = new Intent(context, CallActivity.class);
        // Also started from an application context (the call step, the notification).
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public static void startCallActivity(Context context) {
        context.startActivity(createCallIntent(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = CallSession.current();
        // step is null when the scenario's current step is not a CallStep; the listener calls and
        // getDeviceView are then skipped.
        Step current = UniversalSdk.getScenarioManager().getCurrentStep();
        step = current instanceof CallStep ? (CallStep) current : null;
        call = rtcc.call().getCall();
        // Nothing to show without a running call.
        if (session == null || call == null || call.getStatus() == Call.CallStatus.ENDED) {
            // The other callbacks do nothing without a call.
            call = null;
            finish();
            return;
        }

        setContentView(R.layout.universal_activity_call);
        videoContainer = findViewById(R.id.universal_call_video);
        consumerView = findViewById(R.id.universal_call_consumer);
        thumbnails = findViewById(R.id.universal_call_thumbnails);
        producerWrapper = findViewById(R.id.universal_call_producer);
        localBar = findViewById(R.id.universal_call_local_bar);
        remoteBar = findViewById(R.id.universal_call_remote_bar);
        TouchThroughRecyclerView overlay = findViewById(R.id.universal_call_overlay);

        // localBar is built with false and remoteBar with true; both report their clicks to
        // onCallButtonClick.
        localBar.build(session, false);
        remoteBar.build(session, true);
        localBar.setOnCallButtonClickListener(this);
        remoteBar.setOnCallButtonClickListener(this);
        // One timer drives both bars: a tap on the video toggles them, button clicks and onStart
        // show them, and the proposition dialog hides them while it is up.
        controls = new AutoHideTimer(CONTROLS_DELAY_MS, localBar, remoteBar);
        videoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controls.toggle();
            }
        });

        thumbnails.setup(controls, ThumbnailLayout.TOP, null, session);

        overlayAdapter = new OverlayAdapter(session);
        overlayAdapter.setQuickActionListener(this);
        overlayAdapter.setOverlayClickListener(this);
        overlay.setLayoutManager(new LinearLayoutManager(this));
        overlay.addItemDecoration(new CenterItemDecoration());
        overlay.setAdapter(overlayAdapter);
        MessageSwipeCallback.attach(overlay, overlayAdapter);
        // The overlay starts with the messages the store already holds for this call, so ones
        // received before the screen opened still show.
        overlayAdapter.setMessages(MessageStore.getInstance(rtcc, call).getMessages());

        // Created here but bound to the call only in bindProducer, which onStart runs.
        cameraView = new MyVideoProducerCameraView(this);

        // Registered after the views exist, since the @Subscribe handlers and step actions use
        // them; onDestroy unregisters both.
        rtcc.bus().register(this);
        if (step != null) {
            step.addListener(this);
        }
        // The location asked for while the screen was away.
        if (savedInstanceState == null && session.callState.locationShared) {
            // A null savedInstanceState skips this after a recreation, when the fragment manager
            // restores a dialog that was already showing.
            LocationRequestDialogFragment.show(getSupportFragmentManager());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (call == null) {
            return;
        }
        // Rebinding on every start picks up producer and participant changes made while the screen
        // was stopped.
        bindProducer();
        bindParticipants();
        thumbnails.ensureOverlay();
        thumbnails.updateLayout();
        controls.show();
        updateBars();
        // A proposition pushed while the screen was away is shown now.
        Proposition proposition = session.callState.proposition;
        if (proposition != null) {
            PropositionDialogFragment.show(getSupportFragmentManager(), proposition);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (call != null) {
            CallUtils.requestUsbCamera(this, call, session.callState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (call == null) {
            return;
        }
        // Unregistering stops bus events and step actions from reaching this closing screen.
        rtcc.bus().unregister(this);
        if (step != null) {
            step.removeListener(this);
        }
        controls.cancel();
        overlayAdapter.cancelExpiry();
        // The producers of this screen go with it; the USB camera stays with its step.
        AudioControl audioControl = call.getAudioControl();
        VideoProducer producer = audioControl.getVideoProducer();
        // A producer this screen did not create is left bound to the call.
        if (producer == cameraView || producer == playerView) {
            audioControl.resetProducer();
        }
        Participant first = remoteParticipant();
        // The consumer is detached only while it is still this screen's view, so a consumer bound
        // elsewhere stays.
        if (first != null && first.getVideoConsumer() == consumerView) {
            first.setVideoConsumer(null);
        }
    }

    /**
     * The local video comes from the USB camera while the remote side enables it, else from the
     * device camera, unless a shared video plays.
     */
    private void bindProducer() {
        AudioControl audioControl = call.getAudioControl();
        VideoProducer producer = audioControl.getVideoProducer();
        ProducerView deviceView = step != null ? step.getDeviceView() : null;
        // Example: with a device view and usbCameraEnabled true, the device view becomes the
        // producer; once usbCameraEnabled turns false, that device view is a ProducerView, so the
        // next branch puts the device camera back.
        if (deviceView != null && session.callState.usbCameraEnabled) {
            if (producer != deviceView) {
                audioControl.setVideoProducer(deviceView);
            }
            producerWrapper.setProducerView(deviceView);
        } else if (producer == null || producer instanceof ProducerView) {
            audioControl.setVideoProducer(cameraView);
            producerWrapper.setProducerView(cameraView);
        } else if (producer == cameraView || producer == playerView) {
            // A camera or player already bound is only shown again; any other producer stays on
            // the call and the wrapper is not changed.
            producerWrapper.setProducerView((View) producer);
        }
    }

    /**
     * The peer of a 1:1 call, or the conference's first remote participant.
     */
    private Participant remoteParticipant() {
        // Callers check the result for null before using it.
        return call.isConference() ? call.getQualityMonitor().getFirstParticipant() : call.getParticipant();
    }

    /**
     * The remote participant shows in the main view, a conference's others in the thumbnail strip.
     */
    private void bindParticipants() {
        Participant first = remoteParticipant();
        // The comparison avoids rebinding a consumer already in place, as onStart and each
        // ParticipantsEvent for this call run this.
        if (first != null && first.getVideoConsumer() != consumerView) {
            first.setVideoConsumer(consumerView);
        }
        if (call.isConference()) {
            thumbnails.updateParticipants(call.getQualityMonitor().getParticipants(), false);
        }
    }

    private void updateBars() {
        localBar.update(call);
        remoteBar.update(call);
    }

    @Subscribe
    public void onCallStatusEvent(StatusEvent event) {
        // Events about any other call are ignored.
        if (event.getCall() != call) {
            return;
        }
        if (event.getStatus() == Call.CallStatus.ENDED) {
            // Ending closes the screen; onDestroy then unbinds this screen's producer and
            // consumer.
            finish();
        } else {
            updateBars();
        }
    }

    @Subscribe
    public void onParticipantsEvent(ParticipantsEvent event) {
        if (event.getCall() == call) {
            bindParticipants();
            thumbnails.updateLayout();
        }
    }

    @Subscribe
    public void onVideoEvent(VideoEvent event) {
        // Video, screenshare and audio events only refresh the bars, whichever call they concern.
        updateBars();
    }

    @Subscribe
    public void onScreenshareEvent(ScreenshareEvent event) {
        updateBars();
    }

    @Subscribe
    public void onAudioEvent(AudioEvent event) {
        updateBars();
    }

    /**
     * A new proposition opens its dialog; the dialog itself closes on a deleted one.
     */
    @Subscribe
    public void onProposition(Proposition proposition) {
        // Propositions in any other state open nothing here.
        if (proposition.is(Proposition.State.CREATED)) {
            PropositionDialogFragment.show(getSupportFragmentManager(), proposition);
        }
    }

    /**
     * While the chat is open it shows the message; otherwise the overlay does.
     */
    @Subscribe
    public void onMessageReceived(Message.Incoming message) {
        if (!MessagesDialogFragment.isShowing(getSupportFragmentManager())) {
            overlayAdapter.addIncoming(message);
        }
    }

    // CallStep.ActionListener, called on the engine's thread.

    @Override
    public void onReset() {
        // The step calls from its own thread, so the work is posted to the UI thread; isFinishing
        // skips it when the screen is already closing by then.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    updateBars();
                }
            }
        });
    }

    @Override
    public void onAction(final DataChannelAction action, final String payload) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    // handleAction runs first so updateBars sees the producer state it leaves.
                    handleAction(action);
                    updateBars();
                }
            }
        });
    }

    private void handleAction(DataChannelAction action) {
        switch (action) {
            case START_LOCATION:
                LocationRequestDialogFragment.show(getSupportFragmentManager());
                break;
            case START_SCREENCAST:
                startScreencast();
                break;
            case STOP_SCREENCAST:
            case STOP_SHARE:
            case STOP_PICTURE:
                stopLocalShare();
                break;
            case USB_CAMERA_ENABLE:
            case USB_CAMERA_DISABLE:
                bindProducer();
                break;
            case START_HOLD:
            case SNAPSHOT:
                // START_HOLD and SNAPSHOT both freeze the local picture when the producer can
                // pause; with any other producer they do nothing.
                if (pausableProducer() != null) {
                    pausableProducer().pause();
                }
                break;
            case STOP_HOLD:
                if (pausableProducer() != null) {
                    pausableProducer().resume();
                }
                break;
            // Other actions need nothing from the screen beyond the bar refresh that follows.
            default:
                break;
        }
    }

    /**
     * The local producer when it can hold its picture, else null.
     */
    private PausableProducerView pausableProducer() {
        VideoProducer producer = call.getAudioControl().getVideoProducer();
        return producer instanceof PausableProducerView ? (PausableProducerView) producer : null;
    }

    // CallButtonBar.Listener

    @Override
    public void onCallButtonClick(CallButtonImageView imageView, CallButton callButton, boolean isRemote) {
        // The bars come back on any click, even when the call is not active and nothing else
        // happens.
        controls.show();
        if (call.getStatus() != Call.CallStatus.ACTIVE) {
            return;
        }
        // Reported with the state before the click.
        ReportDispatcher.reportButtonPress(session, callButton, isRemote, call, session.mediaOptions);
        if (isRemote) {
            onRemoteButtonClick(callButton);
        } else {
            onLocalButtonClick(callButton);
        }
        // Refreshed after the action so the bars show the state it produced.
        updateBars();
    }

    private void onLocalButtonClick(CallButton callButton) {
        AudioModule audioModule = call.getShareControl();
        AudioControl audioControl = call.getAudioControl();
        VideoProducer producer = audioControl.getVideoProducer();
        switch (callButton) {
            case HANGUP:
                call.hangup2();
                break;
            case MICRO:
                // Flips the mute state: a muted recorder is unmuted, an unmuted one muted.
                audioModule.muteRecorder(!audioModule.isRecorderMuted());
                break;
            case VIDEO:
                if (audioControl.isVideoPaused()) {
                    audioControl.resumeVideo();
                } else {
                    audioControl.pauseVideo();
                }
                break;
            case VIDEO_SOURCE:
                // Only the device camera switches its source; a USB device view or a player
                // ignores the button.
                if (producer instanceof MyVideoProducerCameraView) {
                    ((MyVideoProducerCameraView) producer).switchSource();
                }
                break;
            case AUDIO_SOURCE:
                // Moves to whichever route getRoute().next() gives after the current one.
                audioModule.setRoute(audioModule.getRoute().next());
                break;
            case VIDEO_PAUSE_RESUME:
            case SNAPSHOT:
                // Pressing again resumes a paused picture; a producer that cannot pause ignores
                // the press.
                PausableProducerView pausable = pausableProducer();
                if (pausable != null) {
                    if (pausable.isPaused()) {
                        pausable.resume();
                    } else {
                        pausable.pause();
                    }
                }
                break;
            case FLASH:
                if (producer instanceof MyVideoProducerCameraView) {
                    MyVideoProducerCameraView camera = (MyVideoProducerCameraView) producer;
                    camera.setFlashEnabled(!camera.isFlashEnabled());
                }
                break;
            case ERASE:
                // The local picture is resumed before the erase request goes out.
                if (pausableProducer() != null && pausableProducer().isPaused()) {
                    pausableProducer().resume();
                }
                DataChannelAction.ERASE.send();
                break;
            case SHARE_MEDIA:
            case SHARE_PHOTO:
            case SHARE_PICTURE:
                ShareMediaDialog.show(getSupportFragmentManager());
                break;
            case SHARE_STOP:
                stopLocalShare();
                break;
            case SCREENCAST:
                // The button toggles: a ScreenCaptureProducer on the video control is stopped,
                // otherwise capture permission is asked for.
                if (call.getVideoControl().getProducer() instanceof ScreenCaptureProducer) {
                    stopLocalShare();
                } else {
                    startScreencast();
                }
                break;
            case RECORDING_PAUSE_RESUME:
                RecordingModule recording = call.getQualityMonitor().getMedia();
                if (recording.isPaused()) {
                    recording.resume();
                } else {
                    recording.pause();
                }
                break;
            case SAVE_MEDIA:
                saveRemotePicture();
                break;
            case MESSAGES:
                MessagesDialogFragment.show(getSupportFragmentManager());
                // Overlay bubbles are cleared as the chat opens, matching onMessageReceived, which
                // adds none while the chat shows.
                overlayAdapter.dismissAll();
                break;
            default:
                break;
        }
    }

    /**
     * Remote buttons ask the other side over the data channel.
     */
    private void onRemoteButtonClick(CallButton callButton) {
        switch (callButton) {
            case MICRO:
                (session.mediaOptions.isMicroEnabled() ? DataChannelAction.START_MUTE : DataChannelAction.STOP_MUTE).send();
                break;
            case VIDEO_PAUSE_RESUME:
                (session.mediaOptions.isVideoPaused() ? DataChannelAction.STOP_HOLD : DataChannelAction.START_HOLD).send();
                break;
            case SNAPSHOT:
                DataChannelAction.SNAPSHOT.send();
                break;
            case SCREENCAST:
                (session.mediaOptions.isScreencasting() ? DataChannelAction.STOP_SCREENCAST : DataChannelAction.START_SCREENCAST).send();
                break;
            case GEOLOCATION:
                GpsRequest gpsRequest = session.mediaOptions.getGpsRequest();
                (gpsRequest != null && gpsRequest.isActive() ? DataChannelAction.STOP_LOCATION : DataChannelAction.START_LOCATION).send();
                break;
            case ERASE:
                DataChannelAction.ERASE.send();
                break;
            case SHARE_STOP:
                DataChannelAction.STOP_SHARE.send();
                break;
            case SAVE_MEDIA:
                // The remote save works like the local one: it captures what this device shows of
                // the remote video.
                saveRemotePicture();
                break;
            case MESSAGES:
                MessagesDialogFragment.show(getSupportFragmentManager());
                break;
            case HANGUP:
                call.hangup2();
                break;
            default:
                break;
        }
    }

    /**
     * Saves the remote video as shown, as a picture of the case.
     */
    private void saveRemotePicture() {
        // Before layout the view has zero size and createBitmap would throw, so nothing is saved.
        if (consumerView.getWidth() == 0 || consumerView.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(consumerView.getWidth(), consumerView.getHeight(), Bitmap.Config.ARGB_8888);
        consumerView.draw(new Canvas(bitmap));
        Location location = session.callState.lastLocation;
        // Without a known location, 0 is passed for both latitude and longitude.
        Metadata metadata = Metadata.create(call, session, session.getCaseReportId(), Metadata.Origin.VIDEO, session.usecase,
                session.usecase.getSavePicture(),
                location != null ? location.getLatitude() : 0, location != null ? location.getLongitude() : 0);
        // The task gets the application context, so it holds no reference to this activity.
        new SaveMediaTask(getApplicationContext(), bitmap, metadata).execute();
    }

    private void startScreencast() {
        // Screen capture needs Lollipop; on older systems the remote side is told at once that the
        // screencast stopped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            DataChannelAction.STOPPED_SCREENCAST.send();
            return;
        }
        startActivityForResult(ScreenCaptureProducer.createCaptureIntent(this), REQUEST_SCREEN_CAPTURE);
    }

    /**
     * Ends what this device shares: the screen, or a picture or video in place of the camera.
     */
    private void stopLocalShare() {
        AudioControl audioControl = call.getAudioControl();
        // playerView is cleared afterwards, so a second stop leaves the camera as it is.
        if (audioControl.getVideoProducer() == playerView && playerView != null) {
            audioControl.setVideoProducer(cameraView);
            producerWrapper.setProducerView(cameraView);
            playerView = null;
        }
        ScreenshareModule screenshare = call.getVideoControl();
        if (screenshare.getProducer() instanceof ScreenCaptureProducer) {
            // callView goes back to null, undoing the SCREEN mode set when the capture started.
            session.callState.callView = null;
            // Stops the capture, then unbinds it.
            screenshare.releaseProducer();
            screenshare.stop();
            screenCapture = null;
            // The remote side hears that the screencast stopped only when a capture was actually
            // running.
            DataChannelAction.STOPPED_SCREENCAST.send();
        }
    }

    /**
     * A picture or video plays in place of the camera until the share stops.
     */
    private void shareMedia(Uri uri) {
        // Each share creates a new player and overwrites the field, so the earlier player is no
        // longer held here.
        playerView = new MyVideoProducerPlayerView(this);
        playerView.setSource(uri);
        call.getAudioControl().setVideoProducer(playerView);
        producerWrapper.setProducerView(playerView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result delivered after onCreate finished the screen is ignored.
        if (call == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CAMERA_PICTURE:
                // The grant is revoked whatever the result, so the camera app's access ends with
                // the capture.
                UniversalFileProvider.revokeReadWritePermission(this, cameraPictureUri);
                if (resultCode == Activity.RESULT_OK && cameraPictureUri != null) {
                    shareMedia(cameraPictureUri);
                }
                // Cleared so a later result cannot reuse an old Uri.
                cameraPictureUri = null;
                break;
            case REQUEST_GALLERY_PICTURE:
            case REQUEST_GALLERY_VIDEO:
                if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                    shareMedia(data.getData());
                }
                break;
            case REQUEST_SCREEN_CAPTURE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The capture is built from the result code and data the system returned; a
                    // refusal or missing data tells the remote side the screencast stopped.
                    screenCapture = new ScreenCaptureProducer(this, resultCode, data);
                    session.callState.callView = CameraMode.SCREEN;
                    // The toggle releases the previous producer first.
                    CallUtils.toggleScreenshare(session, call);
                    call.getVideoControl().setProducer(screenCapture);
                } else {
                    DataChannelAction.STOPPED_SCREENCAST.send();
                }
                break;
            case REQUEST_PLAY_SERVICES:
                // After the Play services dialog the flow restarts at onResult(true), which checks
                // services again and then the permission.
                if (LocationService.isPlayServicesAvailable(this)) {
                    onResult(true);
                } else {
                    refuseLocation(DataChannelAction.LOCATION_SERVICES_DENY);
                }
                break;
            default:
                break;
        }
        updateBars();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // The permission is checked again rather than read from grantResults, which can be
            // empty when the request is interrupted.
            if (LocationService.hasLocationPermission(this)) {
                startLocation();
            } else {
                refuseLocation(DataChannelAction.LOCATION_SERVICES_DENY);
            }
        }
    }

    // LocationRequestDialogFragment.LocationRequestListener

    @Override
    public void onResult(boolean result) {
        // Checks run in order: consent in the dialog, then Play services, then permission; a
        // missing service or permission asks for it and comes back through onActivityResult or
        // onRequestPermissionsResult, a refusal sends its reason.
        if (!result) {
            refuseLocation(DataChannelAction.LOCATION_POPUP_DENY);
        } else if (!LocationService.isPlayServicesAvailable(this)) {
            LocationService.showPlayServicesError(this, REQUEST_PLAY_SERVICES);
        } else if (!LocationService.hasLocationPermission(this)) {
            LocationService.requestPermission(this, REQUEST_LOCATION_PERMISSION);
        } else {
            startLocation();
        }
    }

    private void startLocation() {
        // The flag set here is what onCreate reads to reopen the location dialog when the screen
        // is created anew.
        session.callState.locationShared = true;
        LocationService.start(this);
    }

    /**
     * The location is not shared; the remote side hears why.
     */
    private void refuseLocation(DataChannelAction reason) {
        // Cleared before the reason is sent, so a new screen does not reopen the location dialog.
        session.callState.locationShared = false;
        reason.send();
    }

    // ShareMediaDialog.ShareMediaListener

    @Override
    public void onCameraPictureChosen() {
        Intent chooser = CallUtils.createCameraIntent(this);
        // The camera intent may be wrapped in a chooser under EXTRA_INTENT; the inner one carries
        // the output Uri, and without a wrapper the intent itself is used.
        Intent camera = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        if (camera == null) {
            camera = chooser;
        }
        cameraPictureUri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (cameraPictureUri != null) {
            // The camera app needs write access to the output Uri to store the picture there.
            UniversalFileProvider.grantReadWritePermission(this, camera, cameraPictureUri);
        }
        startActivityForResult(chooser, REQUEST_CAMERA_PICTURE);
    }

    @Override
    public void onGalleryPictureChosen() {
        startActivityForResult(CallUtils.createImagePickerIntent(this), REQUEST_GALLERY_PICTURE);
    }

    @Override
    public void onGalleryVideoChosen() {
        startActivityForResult(CallUtils.createVideoPickerIntent(this), REQUEST_GALLERY_VIDEO);
    }

    @Override
    public void onDismiss() {
    }

    // PropositionDialogFragment.Host: the controls stay out of the way while a dialog shows.

    @Override
    public void onDialogShown() {
        controls.hide();
    }

    @Override
    public void onDialogHidden() {
        controls.show();
    }

    // OverlayAdapter listeners

    @Override
    public void onItemClick(Message.Incoming message, OverlayAdapter.OverlayViewHolder holder) {
        // Tapping a bubble works like Reply: the overlay clears and the chat opens.
        onReply();
    }

    @Override
    public void onPositive() {
        // Each quick answer sends its string resource as a chat message, then clears the overlay.
        sendQuickAnswer(R.string.universal_messages_quick_action_positive_text);
    }

    @Override
    public void onNegative() {
        sendQuickAnswer(R.string.universal_messages_quick_action_negative_text);
    }

    private void sendQuickAnswer(int textRes) {
        // The text is resolved from resources at send time, so the message goes out in the
        // device's current language.
        MessageStore.getInstance(rtcc, call).sendMessage(getString(textRes), session);
        overlayAdapter.dismissAll();
    }

    @Override
    public void onReply() {
        // Cleared first, as with the local MESSAGES button.
        overlayAdapter.dismissAll();
        MessagesDialogFragment.show(getSupportFragmentManager());
    }
}
