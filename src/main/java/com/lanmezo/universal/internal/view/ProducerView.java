package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.view.View;

import com.lanmezo.universal.call.CallSession;
import com.lanmezo.uvc.Device;

import net.midanex.sdk.AudioControl;
import net.midanex.sdk.Call;
import net.midanex.sdk.FrameSink;
import net.midanex.sdk.VideoProducer;

/**
 * The video producer of an attached USB camera, used when the remote side enables it. It keeps
 * the remote controls' state: hold (pause, and a snapshot holds the current picture), zoom and
 * profile. Frames come from the USB camera library.
 */
public class ProducerView extends View implements VideoProducer, PausableProducerView {

    private static final float MAX_ZOOM = 4f;

    private final Device device;
    private final CallSession session;
    private volatile FrameSink.VideoSink sink;
    private volatile boolean started;
    private volatile boolean paused;
    private float zoom = 1f;
    private AudioControl.VideoProfile profile;

    public ProducerView(Context context, Device device, CallSession session) {
        super(context);
        this.device = device;
        this.session = session;
    }

    public Device getDevice() {
        return device;
    }

    @Override
    public void onBind(Call call, FrameSink.VideoSink sink) {
        this.sink = sink;
        if (profile == null) {
            profile = call.getParameters().getVideoProfile();
        }
    }

    @Override
    public void onUnbind() {
        sink = null;
    }

    @Override
    public void onStart() {
        started = true;
    }

    @Override
    public void onStop() {
        started = false;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resume() {
        paused = false;
    }

    /**
     * Holds the current picture, which the remote side can then draw on.
     */
    public void takeSnapshot() {
        pause();
    }

    public boolean isZoomSupported() {
        return device.hasPermission();
    }

    /**
     * A ratio from 1 (no zoom) to MAX_ZOOM; values outside are clamped.
     */
    public void setZoom(float zoom) {
        this.zoom = Math.max(1f, Math.min(MAX_ZOOM, zoom));
    }

    public void setProfile(AudioControl.VideoProfile profile) {
        this.profile = profile;
    }
}
