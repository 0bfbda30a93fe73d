/*
 * Mirrors the device screen into screenshare frames for a call. After the user consents through
 * the intent from createCaptureIntent, a producer is built from the returned result code and data,
 * and the call binds it and starts it. onStart opens a MediaProjection and mirrors the screen into
 * a virtual display backed by an ImageReader. On a private handler thread, each image is then
 * turned into a Bitmap for the bound sink. onStop releases these in turn, and a static reference
 * to the last bound instance lets stop(Context) end capture from outside the call.
 */
package com.lanmezo.universal.internal.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;

import java.nio.ByteBuffer;

import net.midanex.sdk.Call;
import net.midanex.sdk.FrameSink;
import net.midanex.sdk.ScreenshareProducer;

/**
 * Screenshare of the device screen (CameraMode.SCREEN): while started, the screen is mirrored
 * through MediaProjection into an ImageReader and each image goes to the call's screenshare sink.
 * The user's consent comes from the intent of createCaptureIntent, answered in onActivityResult.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenCaptureProducer implements ScreenshareProducer {

    /**
     * Last bound instance, read and written under the class lock; onUnbind clears it only while it
     * still points to this instance, so a newer binding is kept.
     */
    private static ScreenCaptureProducer current;

    private final Context context;
    private final int resultCode;
    private final Intent resultData;

    /**
     * Volatile because sendImage reads sink and started on the capture thread while bind, start
     * and stop run elsewhere.
     */
    private volatile FrameSink.ScreenshareSink sink;
    private volatile boolean started;
    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;
    private HandlerThread thread;

    public ScreenCaptureProducer(Context context, int resultCode, Intent resultData) {
        // The application context, so the producer does not keep a reference to an activity.
        this.context = context.getApplicationContext();
        this.resultCode = resultCode;
        this.resultData = resultData;
    }

    /**
     * The system prompt asking the user to share the screen.
     */
    public static Intent createCaptureIntent(Context context) {
        MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        return manager.createScreenCaptureIntent();
    }

    /**
     * Stops the running screen capture, if any.
     */
    public static synchronized void stop(Context context) {
        if (current != null) {
            current.onStop();
        }
    }

    @Override
    public void onBind(Call call, FrameSink.ScreenshareSink sink) {
        this.sink = sink;
        synchronized (ScreenCaptureProducer.class) {
            current = this;
        }
    }

    @Override
    public void onUnbind() {
        // Capture stops before the sink is dropped; sendImage checks both, so an image already in
        // flight is discarded.
        onStop();
        sink = null;
        synchronized (ScreenCaptureProducer.class) {
            if (current == this) {
                current = null;
            }
        }
    }

    @Override
    public synchronized void onStart() {
        // Repeated starts are ignored while capture runs.
        if (started) {
            return;
        }
        MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        projection = manager.getMediaProjection(resultCode, resultData);
        // With no projection, for example when consent was refused, started stays false and
        // nothing is created, so onStop has nothing to release.
        if (projection == null) {
            return;
        }
        started = true;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;
        // Images arrive on this thread, so copying them into bitmaps does not block the thread
        // that started capture.
        thread = new HandlerThread("ScreenCaptureProducer");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        // Two buffers let one image be copied while the next is written.
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                sendImage(imageReader);
            }
        }, handler);
        // AUTO_MIRROR makes the virtual display copy the screen into the reader's surface at the
        // screen's size and density.
        display = projection.createVirtualDisplay("screencast", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
    }

    @Override
    public synchronized void onStop() {
        if (!started) {
            return;
        }
        started = false;
        // The display is released before the projection stops and the reader closes, so nothing
        // keeps drawing into a closed surface; quitSafely lets queued callbacks finish, and those
        // see started false.
        display.release();
        projection.stop();
        reader.close();
        thread.quitSafely();
        display = null;
        projection = null;
        reader = null;
        thread = null;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    private void sendImage(ImageReader imageReader) {
        // Takes the newest image and drops older ones, so a slow sink gets fewer frames instead of
        // a backlog.
        Image image = imageReader.acquireLatestImage();
        if (image == null) {
            return;
        }
        // The finally returns the image to the reader on every path; otherwise both of the
        // reader's buffers would stay taken.
        try {
            FrameSink.ScreenshareSink sink = this.sink;
            if (!started || sink == null) {
                return;
            }
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            // Rows may be padded: the bitmap is as wide as a row, then cropped to the image.
            int rowWidth = plane.getRowStride() / plane.getPixelStride();
            // For example, a 1080-pixel-wide image with a row stride of 4352 bytes and 4 bytes per
            // pixel gives rowWidth 1088, so a 1088-wide bitmap is filled and then cropped to 1080.
            Bitmap padded = Bitmap.createBitmap(rowWidth, image.getHeight(), Bitmap.Config.ARGB_8888);
            padded.copyPixelsFromBuffer(buffer);
            Bitmap bitmap = rowWidth == image.getWidth() ? padded : Bitmap.createBitmap(padded, 0, 0, image.getWidth(), image.getHeight());
            sink.sendBitmap(bitmap);
        } finally {
            image.close();
        }
    }
}
