/*
 * onBind stores the call and the sink. onStart captures the call and queues openCamera as the
 * first job on the ProducerThread; onStop queues closeCamera as the last job and ends that thread.
 * The camera field is touched only by jobs on that thread. call, sink and surface are volatile
 * because other threads write them. Surface callbacks post restartPreview to the same thread,
 * which keeps the move between the view's holder and an off-screen texture in order with opening
 * and closing.
 */
package net.midanex.sdk.internal.view;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;

import net.midanex.sdk.Call;
import net.midanex.sdk.FrameSink;
import net.midanex.sdk.VideoProducer;
import net.midanex.sdk.camera.CameraHelper;
import net.midanex.sdk.camera.LeveledLogger;

/**
 * Sends the local camera of a call: bind it with AudioControl.setVideoProducer. While started, the
 * camera of the call's parameters (opened through CameraHelper) previews into this view and each
 * preview frame goes to the call's VideoSink from the camera thread.
 */
@SuppressWarnings("deprecation")
public class VideoProducerCameraView extends SurfaceView implements VideoProducer, SurfaceHolder.Callback {
    private static final LeveledLogger LOG = LeveledLogger.forCategory(LeveledLogger.LogCategory.VIDEO_PRODUCER);

    private volatile Call call;
    private volatile FrameSink.VideoSink sink;
    private volatile SurfaceHolder surface;
    private final ProducerThread thread = new ProducerThread("VideoProducerCameraThread");
    /**
     * Null when no camera is open, including after a failed open or after closeCamera.
     */
    private Camera camera;

    public VideoProducerCameraView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public VideoProducerCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    @Override
    public void onBind(Call call, FrameSink.VideoSink sink) {
        LOG.debug("onBind(%s)", call);
        this.call = call;
        this.sink = sink;
    }

    @Override
    public void onUnbind() {
        LOG.debug("onUnbind()");
        call = null;
        sink = null;
    }

    /**
     * The call this view is bound to; null while unbound.
     */
    protected final Call getCall() {
        return call;
    }

    @Override
    public synchronized void onStart() {
        // Copied before posting, so the job opens the camera for the call bound at start even if
        // onUnbind clears the field first; a null call makes openCamera return without opening
        // anything.
        final Call call = this.call;
        thread.start(new Runnable() {
            @Override
            public void run() {
                openCamera(call);
            }
        });
    }

    @Override
    public synchronized void onStop() {
        // If the thread is not running, stop returns at once and closeCamera is never queued.
        thread.stop(new Runnable() {
            @Override
            public void run() {
                closeCamera();
            }
        });
    }

    @Override
    public boolean isStarted() {
        // Follows the thread, not the camera: a failed open still reports started until onStop.
        return thread.isRunning();
    }

    // Runs on the camera thread, so preview callbacks arrive there and not on the UI thread,
    // which the sink refuses.
    private void openCamera(Call call) {
        if (call == null) {
            return;
        }
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        try {
            // On failure the field is not assigned, so it stays null after an earlier close, and
            // the later restart and close jobs skip it.
            camera = CameraHelper.openCamera(call.getParameters(), display);
        } catch (RuntimeException e) {
            LOG.error("Camera cannot be opened", e);
            return;
        }
        if (camera == null) {
            LOG.warn("No camera to open");
            return;
        }
        // Rotation and size are computed once per open and captured by the callback, so a display
        // rotation while running does not change what is sent.
        final int rotation = CameraHelper.computeRotation(call.getParameters().getCameraSource(), display);
        final Camera.Size size = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                FrameSink.VideoSink sink = VideoProducerCameraView.this.sink;
                // isRunning turns false as soon as stop is called, before closeCamera runs, so
                // frames arriving in between are dropped; the sink is read once so that an unbind
                // cannot null it between the check and the send.
                if (thread.isRunning() && sink != null) {
                    sink.sendByteArray(data, size.width, size.height, ImageFormat.NV21, rotation, 0);
                }
            }
        });
        startPreview();
    }

    /**
     * With no view surface, the preview goes to a new SurfaceTexture, so frames keep reaching the
     * callback while nothing is on screen; errors are logged and the camera stays open.
     */
    private void startPreview() {
        if (camera == null) {
            return;
        }
        try {
            SurfaceHolder surface = this.surface;
            if (surface != null) {
                camera.setPreviewDisplay(surface);
            } else {
                camera.setPreviewTexture(new SurfaceTexture(0));
            }
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            LOG.error("Camera preview cannot start", e);
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is cleared first so that no frame reaches the sink during stopPreview
            // or release; nulling the field makes later restart jobs skip it.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Stored before posting, so the restart job reads the new holder.
        surface = holder;
        restartPreview();
    }

    /**
     * The preview size comes from the camera parameters, not from the view, so a size change needs
     * no action here.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared first, so the restart falls back to the off-screen texture.
        surface = null;
        restartPreview();
    }

    // Moves a running preview to or from the view's surface.
    private void restartPreview() {
        // post does nothing while the thread is stopped; a surface set then is picked up by
        // startPreview at the next open.
        thread.post(new Runnable() {
            @Override
            public void run() {
                if (camera != null) {
                    camera.stopPreview();
                    startPreview();
                }
            }
        }, 0);
    }
}
