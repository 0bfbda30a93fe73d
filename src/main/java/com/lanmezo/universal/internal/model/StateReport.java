/*
 * Builds the local media report from the session's call state and the SDK's current call, then
 * serializes it with toJson. The receiving side reads the same JSON through fromJson, which
 * CallState uses for the STATE action.
 */
package com.lanmezo.universal.internal.model;

import android.content.pm.PackageManager;

import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.call.CallSession;
import com.lanmezo.universal.call.JsonHelper;
import com.lanmezo.universal.internal.ui.CameraMode;
import com.squareup.moshi.Json;

import net.midanex.sdk.AudioControl;
import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

/**
 * The local media state, sent as the STATE value in answer to GET_STATE:
 * {"micro":true,"audio":true,"video":true,"videoPaused":false,"cameraSource":"front"|"rear",
 * "flashSupported":true,"flash":false,"photo":false,"sharing":false,"screencast":false,
 * "location":false}. The receiving side reads it back into its remote state (model CallState).
 */
public final class StateReport {

    @Json(name = "micro")
    boolean micro;
    @Json(name = "audio")
    boolean audio;
    @Json(name = "video")
    boolean video;
    @Json(name = "videoPaused")
    boolean videoPaused;
    @Json(name = "cameraSource")
    String cameraSource;
    @Json(name = "flashSupported")
    boolean flashSupported;
    @Json(name = "flash")
    boolean flash;
    @Json(name = "photo")
    boolean photo;
    @Json(name = "sharing")
    boolean sharing;
    @Json(name = "screencast")
    boolean screencast;
    @Json(name = "location")
    boolean location;

    /**
     * Without a current call only the session's own flags are set.
     */
    public static StateReport from(CallSession session) {
        final StateReport report = new StateReport();
        // Null when no call is active; the call-dependent flags then stay false and cameraSource
        // stays null, so it is left out of the JSON.
        final Call call = Rtcc.instance().call().getCall();
        // location, screencast and flashSupported depend only on the session and the device, so
        // they are set with or without a call.
        report.location = session.callState.locationShared;
        // screencast must be set before photo is worked out below.
        report.screencast = session.callState.callView == CameraMode.SCREEN;
        report.flashSupported = UniversalSdk.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        if (call != null) {
            final Call.CallParameters parameters = call.getParameters();
            final AudioControl audioControl = call.getAudioControl();
            // micro is the opposite of the recorder's muted flag.
            report.micro = !call.getShareControl().isRecorderMuted();
            report.audio = parameters.isAudioEnabled();
            report.video = audioControl.isCapturing();
            report.videoPaused = audioControl.isVideoPaused();
            // Every source other than FRONT is reported as "rear".
            report.cameraSource = parameters.getCameraSource() == AudioControl.CameraSource.FRONT ? "front" : "rear";
            report.flash = parameters.isFlash();
            report.sharing = call.getVideoControl().isSending();
            // Worked out from the values above: sharing true and screencast false gives photo
            // true; a screencast share gives false.
            report.photo = report.sharing && !report.screencast;
        }
        return report;
    }

    static StateReport fromJson(String json) {
        // A null string gives null, and CallState skips a null report.
        return json == null ? null : JsonHelper.fromJson(StateReport.class, json);
    }

    public String toJson() {
        return JsonHelper.toJson(StateReport.class, this);
    }
}
