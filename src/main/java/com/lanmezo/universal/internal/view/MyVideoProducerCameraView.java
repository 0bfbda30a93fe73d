package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;

import net.midanex.sdk.AudioControl;
import net.midanex.sdk.Call;
import net.midanex.sdk.internal.view.VideoProducerCameraView;

/**
 * The local camera of the call screen. Camera source, flash and profile live in the call's
 * parameters; a change reopens a running camera so that it takes effect. Paused, the camera is
 * closed and the remote side keeps the last frame.
 */
public class MyVideoProducerCameraView extends VideoProducerCameraView implements PausableProducerView {

    private volatile boolean paused;

    public MyVideoProducerCameraView(Context context) {
        super(context);
    }

    public MyVideoProducerCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public synchronized void onStart() {
        if (!paused) {
            super.onStart();
        }
    }

    public AudioControl.CameraSource getSource() {
        Call call = getCall();
        return call != null ? call.getParameters().getCameraSource() : null;
    }

    /**
     * Switches between the front and back cameras.
     */
    public void switchSource() {
        Call call = getCall();
        if (call == null) {
            return;
        }
        AudioControl.CameraSource next = getSource() == AudioControl.CameraSource.FRONT
                ? AudioControl.CameraSource.BACK : AudioControl.CameraSource.FRONT;
        // FRONT or BACK is null on a device without such a camera.
        if (next != null && next.isAvailable()) {
            call.getParameters().setCameraSource(next);
            reopen();
        }
    }

    /**
     * Only the back camera has a torch, and only on devices with a flash.
     */
    public boolean isFlashAvailable() {
        return getSource() == AudioControl.CameraSource.BACK
                && getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public boolean isFlashEnabled() {
        Call call = getCall();
        return call != null && call.getParameters().isFlash();
    }

    public void setFlashEnabled(boolean enabled) {
        Call call = getCall();
        if (call != null) {
            call.getParameters().setFlash(enabled);
            reopen();
        }
    }

    public void setProfile(AudioControl.VideoProfile profile) {
        Call call = getCall();
        if (call != null) {
            call.getParameters().setVideoProfile(profile);
            reopen();
        }
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public synchronized void pause() {
        if (!paused) {
            paused = true;
            super.onStop();
        }
    }

    @Override
    public synchronized void resume() {
        if (paused) {
            paused = false;
            Call call = getCall();
            if (call != null && call.getAudioControl().isStarted()) {
                super.onStart();
            }
        }
    }

    private synchronized void reopen() {
        if (isStarted()) {
            super.onStop();
            super.onStart();
        }
    }
}
