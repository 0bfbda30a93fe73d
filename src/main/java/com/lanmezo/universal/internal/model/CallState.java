package com.lanmezo.universal.internal.model;

import com.lanmezo.universal.scenario.callstep.CallStep;

import net.midanex.sdk.AudioControl;

/**
 * The other party's media state (CallSession.mediaOptions), as told by the actions it sends:
 * mute and share notices, LOCATION and its denials, and the STATE report (StateReport). It listens
 * on the call step from CREATING to ENDED. Until the other party reports otherwise its micro,
 * audio and video count as on, and its camera is the video source given by the use case.
 */
public class CallState implements CallStep.ActionListener {

    private boolean micro = true;
    private boolean audio = true;
    private boolean video = true;
    private boolean videoPaused;
    private boolean flashSupported;
    private boolean flash;
    private boolean photo;
    private boolean sharing;
    private boolean screencast;
    private AudioControl.CameraSource cameraSource;
    private GpsRequest gpsRequest;

    public void setVideoSource(AudioControl.CameraSource source) {
        this.cameraSource = source;
    }

    public void attach(CallStep step) {
        step.addListener(this);
    }

    public void detach(CallStep step) {
        step.removeListener(this);
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onAction(DataChannelAction action, String payload) {
        switch (action) {
            case STARTED_MUTE:
                micro = false;
                break;
            case STOPPED_MUTE:
                micro = true;
                break;
            case STARTED_SHARE:
                sharing = true;
                break;
            case STOPPED_SHARE:
                sharing = false;
                break;
            case STOPPED_SCREENCAST:
                screencast = false;
                break;
            case LOCATION:
                gpsRequest = new GpsRequest(true);
                break;
            case LOCATION_POPUP_DENY:
            case LOCATION_SERVICES_DENY:
                gpsRequest = new GpsRequest(false);
                break;
            case STATE:
                final StateReport report = StateReport.fromJson(payload);
                if (report != null) {
                    micro = report.micro;
                    audio = report.audio;
                    video = report.video;
                    videoPaused = report.videoPaused;
                    flashSupported = report.flashSupported;
                    flash = report.flash;
                    photo = report.photo;
                    sharing = report.sharing;
                    screencast = report.screencast;
                    if (report.cameraSource != null) {
                        cameraSource = "front".equals(report.cameraSource) ? AudioControl.CameraSource.FRONT : AudioControl.CameraSource.BACK;
                    }
                }
                break;
            default:
                break;
        }
    }

    public boolean isMicroEnabled() {
        return micro;
    }

    public boolean isAudioEnabled() {
        return audio;
    }

    public boolean isVideoEnabled() {
        return video;
    }

    public boolean isVideoPaused() {
        return videoPaused;
    }

    public boolean isFlashSupported() {
        return flashSupported;
    }

    /**
     * The other party's torch is on.
     */
    public boolean isFlashEnabled() {
        return flash;
    }

    /**
     * The other party shares a picture (a share that is not its screen).
     */
    public boolean isPhotoActive() {
        return photo;
    }

    public boolean isSharingMedia() {
        return sharing;
    }

    public boolean isScreencasting() {
        return screencast;
    }

    public AudioControl.CameraSource getCameraSource() {
        return cameraSource;
    }

    /**
     * Null until the other party answered a location request.
     */
    public GpsRequest getGpsRequest() {
        return gpsRequest;
    }
}
