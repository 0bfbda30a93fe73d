/*
 * Shows one row of call buttons, for either the local or the remote side of a call, and keeps
 * their enabled and activated states in step with the call. build takes the CallSession, picks the
 * local or remote button list and inflates one CallButtonImageView per button. Clicks on any child
 * go to onClick, which reports the button type and side to the Listener. update reads the call's
 * modules and the session's mediaOptions to set each button, and show and hide fade the bar in and
 * out.
 */
package com.lanmezo.universal.internal.view;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import androidx.annotation.Keep;

import com.lanmezo.universal.ReportStrings;
import com.lanmezo.universal.call.CallSession;
import com.lanmezo.universal.internal.model.CallState;
import com.lanmezo.universal.internal.model.GpsRequest;
import com.lanmezo.universal.util.DisplayUtils;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashSet;

import net.midanex.sdk.AudioControl;
import net.midanex.sdk.AudioModule;
import net.midanex.sdk.Call;
import net.midanex.sdk.RecordingModule;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.VideoProducer;

@Keep
public class CallButtonBar extends LinearLayout implements View.OnClickListener {

    private CallSession session;

    private boolean isRemote;

    /**
     * remoteState is set from session.mediaOptions in build and stays null until then. update
     * treats a null value as having no remote state, so every remote flag then reads false.
     */
    private CallState remoteState;

    private String localLabel;

    private String remoteLabel;

    private Listener listener;

    private TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public static final AccelerateInterpolator ACCELERATE_INTERPOLATOR = new AccelerateInterpolator(1.5f);

    public static final DecelerateInterpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator(1.5f);

    @Keep
    public interface Listener {
        void onCallButtonClick(CallButtonImageView imageView, CallButton callButton, boolean isRemote);
    }

    /**
     * In the layout editor the bar fills itself with a fixed sample set of buttons, so the preview
     * shows buttons without a session.
     */
    private void init() {
        if (isInEditMode()) {
            inflate(CallButton.MICRO, CallButton.AUDIO_SOURCE,
                    CallButton.VIDEO, CallButton.VIDEO_PAUSE_RESUME,
                    CallButton.VIDEO_SOURCE, CallButton.FLASH,
                    CallButton.SHARE_MEDIA, CallButton.HANGUP);
        }
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(DisplayUtils.dpToPx(14f, getResources()));
        localLabel = getContext().getString(ReportStrings.universal_call_local_bar_label);
        remoteLabel = getContext().getString(ReportStrings.universal_call_remote_bar_label);
    }

    public CallButtonBar(Context context) {
        super(context);
        init();
    }

    public CallButtonBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CallButtonBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Children show their pressed state without delay
     */
    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    /**
     * build must run before update, since it supplies the session and remoteState. isRemote
     * decides both which button list is inflated and which label is drawn.
     */
    public void build(CallSession session, boolean isRemote) {
        this.session = session;
        this.remoteState = session.mediaOptions;
        this.isRemote = isRemote;
        setWillNotDraw(!isRemote);
        inflate(isRemote ? session.getRemoteButtons() : session.getButtons());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Labels are drawn after the children and centred horizontally. The width is halved in int
        // arithmetic, so a 301 px width gives x = 150.
        final float centerX = canvas.getWidth() / 2;
        float labelHeight = labelPaint.descent() - labelPaint.ascent();
        // The remote label's baseline sits one line height (descent minus ascent) below the bottom
        // edge, and the local label's baseline is at y = 0, so both texts fall outside the bar's
        // own area.
        if (isRemote) {
            if (!TextUtils.isEmpty(remoteLabel)) {
                canvas.drawText(remoteLabel, centerX, canvas.getHeight() + labelHeight, labelPaint);
            }
        } else {
            if (!TextUtils.isEmpty(localLabel)) {
                canvas.drawText(localLabel, centerX, 0, labelPaint);
            }
        }
    }

    /**
     * Returns the first child whose type matches, or null when the bar has no such button, for
     * example when VIDEO_SOURCE was dropped for lack of cameras.
     */
    public CallButtonImageView find(CallButton callButton) {
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child instanceof CallButtonImageView) {
                final CallButtonImageView imageView = (CallButtonImageView) child;
                if (imageView.getType() == callButton) {
                    return imageView;
                }
            }
        }
        return null;
    }

    /**
     * Fades alpha to 0, then sets GONE in the end callback. The listener stays on the view's
     * animator until show clears it.
     */
    public void hide() {
        animate().alpha(0f)
                .setInterpolator(ACCELERATE_INTERPOLATOR).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        }).start();
    }

    /**
     * Rebuilds all children from the given list. Duplicates are dropped while keeping first-seen
     * order, and null entries (which valuesOf can produce) are skipped, as are constants whose
     * inflate returns null.
     */
    protected void inflate(CallButton... callButtons) {
        removeAllViews();
        if (callButtons == null || callButtons.length == 0) {
            return;
        }
        Context context = getContext();
        boolean hasShareStopButton = false;
        EnumSet<CallButton> shareSet = EnumSet.of(CallButton.SHARE_MEDIA,
                CallButton.SHARE_PHOTO,
                CallButton.SHARE_PICTURE,
                CallButton.SCREENCAST,
                CallButton.SNAPSHOT);
        LinkedHashSet<CallButton> buttonSet = new LinkedHashSet<>(Arrays.asList(callButtons));
        for (CallButton callButton : buttonSet) {
            if (callButton == null) {
                continue;
            }
            // A SHARE_STOP button is inserted once, just before the first share-type button,
            // unless the list already names SHARE_STOP, in which case it stays where it is listed.
            // For example, [MICRO, SHARE_PHOTO, SCREENCAST, HANGUP] becomes MICRO, SHARE_STOP,
            // SHARE_PHOTO, SCREENCAST, HANGUP.
            if (!hasShareStopButton) {
                if (shareSet.contains(callButton)) {
                    if (!buttonSet.contains(CallButton.SHARE_STOP)) {
                        hasShareStopButton = true;
                        addView(CallButton.SHARE_STOP.inflate(context, this));
                    }
                }
            }
            CallButtonImageView imageView = callButton.inflate(context, this);
            if (imageView != null) {
                addView(imageView);
            }
        }
    }

    public boolean isRemote() {
        return isRemote;
    }

    /**
     * Views that are not call buttons are ignored, and clicks are dropped while no listener is
     * set.
     */
    @Override
    public void onClick(View v) {
        if (!(v instanceof CallButtonImageView)) {
            return;
        }
        if (listener != null) {
            CallButtonImageView imageView = (CallButtonImageView) v;
            listener.onCallButtonClick(imageView, imageView.getType(), isRemote);
        }
    }

    public void setOnCallButtonClickListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Clearing the listener first matters: without it, the end of this fade-in would run the hide
     * listener and set the bar GONE again.
     */
    public void show() {
        animate()
                .setListener(null)
                .alpha(1f)
                .setInterpolator(DECELERATE_INTERPOLATOR).start();
        // Visibility is set at once, so the bar fades in from whatever alpha it currently has.
        setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing unless the call is ACTIVE. Otherwise each child button is set from flags
     * computed once below; button types the bar does not contain are simply not touched.
     */
    public void update(Call call) {
        if (call == null || call.getStatus() != Call.CallStatus.ACTIVE) {
            return;
        }
        final AudioModule audioModule = call.getShareControl();
        final AudioControl audioControl = call.getAudioControl();
        final VideoProducer producerView = audioControl.getVideoProducer();
        // The producer's class decides its capabilities: ProducerView counts as a USB camera,
        // MyVideoProducerCameraView as a camera (cameraView is non-null only in this case), and
        // MyVideoProducerPlayerView as local playback.
        final boolean producerWithUsbCamera = producerView instanceof ProducerView;
        final MyVideoProducerCameraView cameraView = producerView instanceof MyVideoProducerCameraView ? (MyVideoProducerCameraView) producerView : null;
        final boolean producerWithCamera = cameraView != null;
        final ScreenshareModule screenshareModule = call.getVideoControl();
        final RecordingModule recordingModule = call.getQualityMonitor().getMedia();

        boolean conference = call.isConference();
        boolean localVideo = audioControl.isStarted();
        boolean recording = recordingModule.isRecording();
        boolean localShare = screenshareModule.isSending();
        boolean remoteShare = screenshareModule.isReceiving();
        boolean receivingVideo = audioControl.isActive();
        boolean localPlaying = producerView instanceof MyVideoProducerPlayerView;
        boolean remoteAvail = remoteState != null;
        boolean remoteMicro = remoteAvail && remoteState.isMicroEnabled();
        boolean remoteVideo = remoteAvail && remoteState.isVideoEnabled();
        boolean remoteVideoPaused = remoteAvail && remoteState.isVideoPaused();
        boolean remoteFlashSupported = remoteAvail && remoteState.isFlashSupported();
        boolean remoteFlash = remoteAvail && remoteState.isFlashEnabled();
        boolean remotePhoto = remoteAvail && remoteState.isPhotoActive();
        boolean remoteLightEnabled = remoteAvail && remoteState.isFlashEnabled();
        // && binds tighter than ||. Local sharing counts when localShare is true, or when local
        // video is started with a player producer. Remote sharing counts when remoteShare is true,
        // or when video is received while the remote flash flag is on. Either one sets
        // shareDisabled, which disables the share-type buttons on both bars.
        boolean localShareEnabled = localShare || localVideo && localPlaying;
        boolean remoteShareEnabled = remoteShare || receivingVideo && remoteFlash;
        boolean shareDisabled = localShareEnabled || remoteShareEnabled;

        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (!(child instanceof CallButtonImageView)) {
                continue;
            }
            CallButtonImageView imageView = (CallButtonImageView) child;
            switch (imageView.getType()) {
                case MICRO:
                    // Activated means unmuted. The remote side reads remoteMicro and the local
                    // side reads audioModule's recorder mute. While audioModule is not started,
                    // the local activated state is left as it was.
                    if (isRemote) {
                        // remote mute
                        imageView.setActivated(!remoteMicro);
                    } else if (audioModule.isStarted()) {
                        // local mute
                        imageView.setActivated(!audioModule.isRecorderMuted());
                    }
                    imageView.setEnabled(true);
                    break;
                case VIDEO:
                    imageView.setActivated(isRemote ? remoteVideo : localVideo);
                    // The local video toggle is disabled while a player producer is the local
                    // source.
                    imageView.setEnabled(isRemote ? true : !localPlaying);
                    break;
                case VIDEO_SOURCE:
                    imageView.setEnabled(isRemote ? remoteVideo : localVideo && producerWithCamera);
                    break;
                case AUDIO_SOURCE:
                    // The drawable level is 0 on the HEADSET route and 1 on any other route; the
                    // remote bar cannot use this button.
                    imageView.setImageLevel(audioModule.getRoute() == AudioModule.AudioRoute.HEADSET ? 0 : 1);
                    imageView.setEnabled(!isRemote);
                    break;
                case VIDEO_PAUSE_RESUME:
                    if (isRemote) {
                        imageView.setActivated(remoteVideoPaused);
                        imageView.setEnabled(remoteVideo);
                    } else {
                        // Local pause needs a camera or USB producer with video started. The
                        // paused look also needs a PausableProducerView that reports itself
                        // paused.
                        final boolean canPause = producerWithCamera || producerWithUsbCamera;
                        imageView.setActivated(canPause && (producerView instanceof PausableProducerView) && ((PausableProducerView) producerView).isPaused());
                        imageView.setEnabled(canPause && localVideo);
                    }
                    break;
                case SHARE_MEDIA:
                    imageView.setEnabled(!shareDisabled);
                    if (isRemote) {
                        imageView.setActivated(remoteShare);
                    } else {
                        imageView.setActivated(localShare);
                    }
                    break;
                case FLASH:
                    if (isRemote) {
                        imageView.setActivated(remoteLightEnabled);
                        imageView.setEnabled(remoteFlashSupported && !remoteVideoPaused);
                    } else {
                        // cameraView is dereferenced only when producerWithCamera is true, because
                        // && stops at a false left side.
                        imageView.setEnabled(producerWithCamera && cameraView.isFlashAvailable() && !cameraView.isPaused());
                        imageView.setActivated(producerWithCamera && cameraView.isFlashEnabled());
                    }
                    break;
                case ERASE:
                    // Erasing is allowed during any share, while the local producer is paused, or
                    // for a HOST session when remote video is paused or when the remote flash and
                    // photo flags are both on.
                    boolean eraseEnabled;
                    if (localShare || remoteShare) {
                        eraseEnabled = true;
                    } else if ((producerView instanceof PausableProducerView) &&
                            ((PausableProducerView) producerView).isPaused()) {
                        eraseEnabled = true;
                    } else {
                        eraseEnabled = session != null && session.config.getRole() == CallSession.Role.HOST &&
                                (remoteVideo && remoteVideoPaused ||
                                        remoteFlash && remotePhoto);
                    }
                    imageView.setEnabled(eraseEnabled);
                    break;
                case SHARE_STOP:
                    // The button is always shown activated, and each side enables it only while
                    // its own sharing flag is set.
                    imageView.setActivated(true);
                    if (isRemote) {
                        imageView.setEnabled(remoteShareEnabled);
                    } else {
                        imageView.setEnabled(localShareEnabled);
                    }
                    break;
                case RECORDING_PAUSE_RESUME:
                    // The recording control applies only to conferences. It is enabled while the
                    // recording module is active and not stopped.
                    imageView.setActivated(conference && recording);
                    imageView.setEnabled(conference && !recordingModule.isStopped() && recordingModule.isActive());
                    break;
                case SHARE_PHOTO:
                    imageView.setEnabled(!shareDisabled);
                    break;
                case SHARE_PICTURE:
                    imageView.setEnabled(!shareDisabled);
                    break;
                case GEOLOCATION:
                    imageView.setEnabled(isRemote);
                    // The GPS request is read only when remoteState exists, and the button is
                    // usable only on the remote bar.
                    GpsRequest gpsRequest = remoteAvail ? remoteState.getGpsRequest() : null;
                    imageView.setActivated(isRemote && gpsRequest != null && gpsRequest.isActive());
                    break;
                case SAVE_MEDIA:
                    imageView.setEnabled(localVideo || receivingVideo || localShare || remoteShare);
                    break;
                case SNAPSHOT:
                    // A snapshot is blocked on one bar while the other side shares. Otherwise the
                    // remote bar needs received, unpaused video with no remote photo, and the
                    // local bar needs started video from an unpaused PausableProducerView.
                    if (isRemote && localShare) {
                        imageView.setEnabled(false);
                    } else if (!isRemote && remoteShare) {
                        imageView.setEnabled(false);
                    } else if (isRemote) {
                        imageView.setEnabled(receivingVideo && !remoteVideoPaused && !remotePhoto);
                    } else {
                        imageView.setEnabled(localVideo && (producerView instanceof PausableProducerView) &&
                                !((PausableProducerView) producerView).isPaused());
                    }
                    break;
                case SCREENCAST:
                    imageView.setEnabled(!shareDisabled);
                    break;
                case MESSAGES:
                    imageView.setEnabled(true);
                    break;
                case HANGUP:
                    imageView.setEnabled(true);
                    break;
                default:
                    imageView.setEnabled(true);
                    break;
            }
        }
    }
}
