/*
 * Static helpers the call UI uses to decide how to show local video, toggle screenshare, describe
 * the device environment and build media intents. canShowVideo, isVideoHidden and isVideoStalled
 * read the Call's AudioControl, the ScreenshareModule returned by getVideoControl, and the
 * CallSession's callState. toggleScreenshare writes to that callState and may register a
 * VideoRestartListener on the Rtcc event bus. The picker and camera intents are wrapped by
 * ActivityUtils.createChooser, and the camera intent points at a timestamped file exposed through
 * UniversalFileProvider. Other helpers classify the network and screen size, read files through
 * Okio, request USB camera permission and toast the call end reason.
 */
package com.lanmezo.universal.internal.callhelpers;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.lanmezo.universal.ReportStrings;
import com.lanmezo.universal.call.CallSession;
import com.lanmezo.universal.call.CallState;
import com.lanmezo.universal.internal.UniversalFileProvider;
import com.lanmezo.universal.internal.ui.CameraMode;
import com.lanmezo.universal.internal.view.MyVideoProducerPlayerView;
import com.lanmezo.universal.util.ActivityUtils;
import com.lanmezo.uvc.Device;
import com.lanmezo.uvc.DeviceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.midanex.sdk.AudioControl;
import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.camera.Checks;
import net.midanex.sdk.event.call.StatusEvent;

import okio.BufferedSource;
import okio.Okio;

public class CallUtils {

    // Timestamp format used for captured image file names.
    public final static SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    /**
     * True when a screenshare is being received, or when one is being sent while
     * callState.callView is not SCREEN. canShowVideo and isVideoHidden both return false early in
     * that case.
     */
    private static boolean isShareBlocked(CallSession session, Call call, ScreenshareModule screen) {
        return (screen.isReceiving() || (screen.isSending() && !isScreenShareActive(session, call)));
    }

    /**
     * Returns true when video is started and not paused. If video is started but paused, it
     * returns true only when the camera source exists and is available, or when the video producer
     * is a MyVideoProducerPlayerView. A null call, a blocked share, or video that is not started
     * returns false.
     */
    public static boolean canShowVideo(CallSession session, Call call) {
        if (call == null) {
            return false;
        }

        if (isShareBlocked(session, call, call.getVideoControl())) {
            return false;
        }

        AudioControl audio = call.getAudioControl();

        if (audio.isStarted() && !audio.isVideoPaused()) {
            return true;
        }

        // Reaching this line means video is either paused or not started, and only the
        // started-but-paused case goes on to check the camera.
        if (call.getAudioControl().isStarted()) {
            AudioControl.CameraSource cam = call.getParameters().getCameraSource();

            if (cam == null) {
                return false;
            }

            if (cam.isAvailable()) {
                return true;
            }

            if (call.getAudioControl().getVideoProducer() instanceof MyVideoProducerPlayerView) {
                return true;
            }
        }
        return false;
    }

    @SuppressLint("SetWorldWritable")
    private static void makeWritable(File file) {
        // Skipped on emulators
        if (!Checks.isEmulator()) {
            // Passing false as ownerOnly makes the file writable by every user rather than just
            // the owner.
            file.setWritable(true, false);
        }
    }

    public static String getCarrierName(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns the operator name as TelephonyManager reports it, which can be an empty string
        // when no network is registered.
        return manager.getNetworkOperatorName();
    }

    private static boolean isScreenShareActive(CallSession session, Call call) {
        // Both conditions must hold: screenshare is sending and the session's view mode is SCREEN.
        return call.getVideoControl().isSending() && session.callState.callView == CameraMode.SCREEN;
    }

    /**
     * Classifies by smallest width in dp. For example, 1080x1920 px at density 3.0 gives 360x640
     * dp, so the smallest width is 360 and the result is "phone". 1600x2560 px at density 2.0
     * gives 800 dp and the result is "tablet". Both comparisons return "tablet", so any smallest
     * width of 600 dp or more counts as a tablet.
     */
    public static String getScreenSizeClass(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // less accurate alternative
            displayMetrics = context.getResources().getDisplayMetrics();
        } else {
            // getRealMetrics needs API 17 and reports the full display size, which is why older
            // releases fall back to the resource metrics.
            displayMetrics = new DisplayMetrics();
            display.getRealMetrics(displayMetrics);
        }
        float widthDp = displayMetrics.widthPixels / displayMetrics.density;
        float heightDp = displayMetrics.heightPixels / displayMetrics.density;
        float smallestWidthDp = Math.min(widthDp, heightDp);
        return smallestWidthDp >= 720 ? "tablet" : (smallestWidthDp >= 600 ? "tablet" : "phone");
    }

    private static File createImageFile(Context context) {
        // The return value of mkdirs is ignored, so a directory that already exists is not a
        // problem.
        File rootDir = new File(context.getFilesDir(), "universal/tmp/");
        rootDir.mkdirs();
        File outFile = new File(rootDir, fileNameFormat.format(new Date()) + ".jpg");
        makeWritable(outFile);
        return outFile;
    }

    /**
     * Returns false for a null call or a blocked share. Otherwise it returns true when video is
     * paused and not started, or when there is no camera source. It returns false when video is
     * started with an available camera, or when the producer is a MyVideoProducerPlayerView, and
     * true for anything else. This is not the negation of canShowVideo: with video started and
     * unpaused, a camera that is unavailable and another kind of producer, both methods return
     * true.
     */
    public static boolean isVideoHidden(CallSession session, Call call) {
        if (call == null) {
            return false;
        }

        // Screeshare block
        if (isShareBlocked(session, call, call.getVideoControl())) {
            return false;
        }

        AudioControl audio = call.getAudioControl();

        if (audio.isVideoPaused() && !audio.isStarted()) {
            return true;
        }

        AudioControl.CameraSource cam = call.getParameters().getCameraSource();
        if (cam == null) {
            return true;
        }

        if (audio.isStarted() && cam.isAvailable()) {
            return false;
        }

        if (audio.getVideoProducer() instanceof MyVideoProducerPlayerView) {
            return false;
        }

        return true;
    }

    /**
     * Returns false at once when screenshare is being received. When the session's use case is
     * enabled for its config and video is started, it updates callState, pauses and then resumes
     * video, and returns false. Otherwise it starts screenshare if it is not sending and returns
     * false. It returns true only when screenshare was already sending and the first branch did
     * not apply.
     */
    public static boolean toggleScreenshare(CallSession session, Call call) {
        ScreenshareModule screen = call.getVideoControl();

        if (screen.isReceiving()) {
            return false;
        }

        // The producer is released before every branch, including the path that returns true.
        screen.releaseProducer();

        AudioControl audio = call.getAudioControl();
        final boolean willShowScreen = session.usecase.isEnabledFor(session.config);
        final boolean isVideoActive = audio.isStarted();
        final boolean screenIsSending = screen.isSending();

        if (willShowScreen && isVideoActive) {
            // Register so that screenshare restarts once video stops
            if (!screenIsSending) {
                // The listener is registered before pauseVideo so that it catches the VideoEvent
                // this produces. If screenshare is already sending, there is nothing to restart,
                // so no listener is registered.
                Rtcc.instance().bus().register(new VideoRestartListener(call));
            }

            // Manage state
            session.callState.videoPausedForShare = true;

            // Pause video
            audio.pauseVideo();

            // Manage state
            session.callState.connected = true;
            audio.resumeVideo();
            return false;
        }

        if (!screenIsSending) {
            screen.start();
            return false;
        }
        return true;
    }


    public static NetworkType getNetworkType(Context context) {
        // getActiveNetworkInfo needs ACCESS_NETWORK_STATE, so without it the method reports
        // UNKNOWN instead of querying.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_NETWORK_STATE) !=
                PackageManager.PERMISSION_GRANTED) {
            return NetworkType.UNKNOWN;
        }

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return NetworkType.UNKNOWN;
        }

        // WiMAX and Ethernet are reported as WIFI. Mobile connections are graded by
        // TelephonyManager's subtype. A mobile subtype not listed, and any other connection type,
        // fall through to UNKNOWN.
        switch (activeNetwork.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_WIMAX:
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                TelephonyManager teleMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                switch (teleMan.getNetworkType()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GSM:
                        return NetworkType.MOBILE_2G;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        return NetworkType.MOBILE_3G;
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                    case 19: // LTE carrier aggregation
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return NetworkType.MOBILE_4G;
                    case TelephonyManager.NETWORK_TYPE_NR:
                        return NetworkType.MOBILE_5G;
                }
        }
        return NetworkType.UNKNOWN;
    }

    public static boolean isVideoStalled(CallSession session, Call call) {
        if (call == null) {
            return false;
        }

        // Only conference calls can count as stalled, and such a call is stalled whenever
        // isVideoHidden returns false.
        if (call.isConference()) {
            return !isVideoHidden(session, call);
        }

        return false;
    }

    public static Intent createVideoPickerIntent(Context context) {
        // Uses the open-document action where it exists. CATEGORY_OPENABLE limits results to
        // content that can be opened as a stream.
        Intent intent = new Intent(getOpenDocumentAction());
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/*");
        return ActivityUtils.createChooser(context, intent);
    }

    @SuppressLint("InlinedApi")
    private static String getOpenDocumentAction() {
        // ACTION_OPEN_DOCUMENT exists from API 19; earlier releases use ACTION_GET_CONTENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Intent.ACTION_OPEN_DOCUMENT;
        }
        return Intent.ACTION_GET_CONTENT;
    }

    public static Intent createImagePickerIntent(Context context) {
        // Same shape as the video picker, only the MIME type differs.
        Intent intent = new Intent(getOpenDocumentAction());
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        return ActivityUtils.createChooser(context, intent);
    }

    public static Intent createCameraIntent(Context context) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file is placed under the application context's files directory and then converted to
        // a content Uri through the provider authority, because the camera app writes to that Uri
        // and not to the path.
        File photoFile = createImageFile(context.getApplicationContext());
        Uri photoURI = FileProvider.getUriForFile(context, UniversalFileProvider.getAuthority(context), photoFile);

        // The read and write grant flags on the intent cover the Uri for whichever app handles the
        // capture.
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        intent.addFlags(flags);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

        // On API 16-21 the Uri is also passed as clip data
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            // Grant flags set on an intent apply to the Uris in its clip data, which lets the
            // EXTRA_OUTPUT Uri carry the permission on these releases.
            ClipData clip = ClipData.newRawUri("", photoURI);
            intent.setClipData(clip);
        }

        return ActivityUtils.createChooser(context, intent);
    }

    /**
     * Reads the whole file into memory. Any exception, such as a missing file, yields null, so
     * callers cannot tell a read failure from a missing file. The source is closed in every case.
     */
    public static byte[] readBytes(File file) {
        BufferedSource bufferedFileSource = null;
        try {
            bufferedFileSource = Okio.buffer(Okio.source(file));
            return bufferedFileSource.readByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            Checks.close(bufferedFileSource);
        }
    }

    // Requests permission for a USB camera that is present without it
    public static void requestUsbCamera(Context context, Call call, CallState callState) {
        // Returns early when there is no call, when video is not started, or when a callState is
        // given with usbCameraEnabled false. A null callState does not block the request.
        // Permission is requested only when a device is present and does not already have it.
        Log.d("USBCamera", "requestUsbCameraIfNeeded() called with: context = [" + context + "]");

        if (call == null) {
            return;
        }

        if (!call.getAudioControl().isStarted()) {
            return;
        }

        if (callState != null && !callState.usbCameraEnabled) {
            return;
        }

        Device device = DeviceManager.instance(context).getDevice();
        if (device != null && !device.hasPermission()) {
            Log.d("USBCamera", "requestUsbCameraIfNeeded: requestPermission");
            device.requestPermission();
        }
    }

    public static void reportCallEnd(StatusEvent event, Context context) {
        Call call = event.getCall();
        Call.EndReason endReason = call.getEndReason();
        // A missing end reason or an active duration of zero shows the generic error toast,
        // whatever the reason was.
        if (endReason == null || call.getActiveDuration() == 0) {
            ActivityUtils.showToast(context, Toast.LENGTH_LONG, ReportStrings.universal_call_report_error);
            return;
        }
        // An end reason that matches none of the cases shows no toast.
        switch (endReason) {
            case LOCAL:
                ActivityUtils.showToast(context, Toast.LENGTH_LONG, ReportStrings.universal_call_report_locally_ended);
                break;
            case UNEXPECTED:
                ActivityUtils.showToast(context, Toast.LENGTH_LONG, ReportStrings.universal_call_report_ended_unexpected);
                break;
            case REMOTE:
                ActivityUtils.showToast(context, Toast.LENGTH_LONG, ReportStrings.universal_call_report_remotely_ended);
                break;
        }
    }

    /**
     * Categories returned by getNetworkType. UNKNOWN covers a missing permission, no active
     * connection, and unrecognised types.
     */
    public enum NetworkType {
        UNKNOWN(""),
        MOBILE_2G("2G"),
        MOBILE_3G("3G"),
        MOBILE_4G("4G"),
        MOBILE_5G("5G"),
        WIFI("wifi");

        NetworkType(String value) {
        }
    }

    /**
     * Same as readBytes but decodes the content as UTF-8 text, returning null on any failure.
     */
    public static String readText(File file) {
        BufferedSource bufferedFileSource = null;
        try {
            bufferedFileSource = Okio.buffer(Okio.source(file));
            return bufferedFileSource.readUtf8();
        } catch (Exception e) {
            return null;
        } finally {
            Checks.close(bufferedFileSource);
        }
    }

    /**
     * Returns null only when both parts are null or empty. Otherwise it prefixes a slash and
     * collapses only the leading run of slashes. For example, ("a", "b") gives "/a/b" and ("/a",
     * "b/") gives "//a/b/", which becomes "/a/b/". A slash inside the result, as in ("a/", "b")
     * giving "/a//b", is kept.
     */
    public static String joinPaths(String path1, String path2) {
        boolean firstIsEmpty = TextUtils.isEmpty(path1);
        boolean secondIsEmpty = TextUtils.isEmpty(path2);

        if (firstIsEmpty && secondIsEmpty) {
            return null;
        }

        String out;

        if (firstIsEmpty) {
            out = "/" + path2;
        } else if (secondIsEmpty) {
            out = "/" + path1;
        } else {
            out = "/" + path1 + "/" + path2;
        }

        return out.replaceAll("^/+", "/");
    }

}
