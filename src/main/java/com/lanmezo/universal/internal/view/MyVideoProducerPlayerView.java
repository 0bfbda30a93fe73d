/*
 * Plays a picked video or picture into the call by a self-rescheduling loop on a ProducerThread.
 * onStart posts open() and the first sendNextFrame() to the worker. Each step then posts nextFrame
 * again after FRAME_INTERVAL_MS. The chain ends when the thread stops or the view is paused, and
 * resume posts a fresh step. The worker writes the last frame into current, and onDraw reads it on
 * the UI thread after postInvalidate.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

import net.midanex.sdk.Call;
import net.midanex.sdk.FrameSink;
import net.midanex.sdk.VideoProducer;
import net.midanex.sdk.camera.ScaleMode;
import net.midanex.sdk.internal.view.ProducerThread;
import net.midanex.sdk.internal.view.VideoConsumerView;

/**
 * Shares a local video file or picture as the call's video: while started, the file's frames are
 * read at FRAME_INTERVAL_MS steps on a worker thread, sent to the call's VideoSink and shown here.
 * A video loops; a picture is sent again at each step.
 */
public class MyVideoProducerPlayerView extends View implements VideoProducer, PausableProducerView {

    /**
     * This is both the delay between steps and how far playback advances per step, so a video runs
     * at about its real speed at 10 steps per second.
     */
    private static final long FRAME_INTERVAL_MS = 100;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF dst = new RectF();
    private Uri source;
    /**
     * These three are volatile because sendNextFrame reads them on the worker thread while bind,
     * pause, resume and drawing touch them from other threads.
     */
    private volatile FrameSink.VideoSink sink;
    private volatile boolean paused;
    private volatile Bitmap current;
    private final ProducerThread thread = new ProducerThread("MyVideoProducerPlayer");
    /**
     * A single Runnable instance is posted for every step after the first.
     */
    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            sendNextFrame();
        }
    };
    /**
     * After open() at most one of retriever and still is set; both null means there is nothing to
     * send.
     */
    private MediaMetadataRetriever retriever;
    private Bitmap still;
    private long durationMs;
    private long positionMs;

    public MyVideoProducerPlayerView(Context context) {
        super(context);
    }

    public MyVideoProducerPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The video to play, for example one picked from the gallery.
     */
    public void setSource(Uri source) {
        this.source = source;
    }

    @Override
    public void onBind(Call call, FrameSink.VideoSink sink) {
        this.sink = sink;
    }

    @Override
    public void onUnbind() {
        sink = null;
    }

    @Override
    public synchronized void onStart() {
        // Without a source no thread is started, so isStarted stays false.
        if (source == null) {
            return;
        }
        thread.start(new Runnable() {
            @Override
            public void run() {
                open();
                sendNextFrame();
            }
        });
    }

    @Override
    public synchronized void onStop() {
        thread.stop(new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
    }

    @Override
    public boolean isStarted() {
        return thread.isRunning();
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
    public synchronized void resume() {
        // The check keeps a second chain from starting while one is already rescheduling itself,
        // which would double the frame rate.
        if (paused) {
            paused = false;
            thread.post(nextFrame, 0);
        }
    }

    // Runs on the worker thread.
    private void open() {
        String type = getContext().getContentResolver().getType(source);
        // A null or non-image type is tried as a video.
        if (type != null && type.startsWith("image/")) {
            try (InputStream in = getContext().getContentResolver().openInputStream(source)) {
                // If decoding fails, still stays null and the loop stops at its first step.
                still = evenSized(BitmapFactory.decodeStream(in));
            } catch (Exception e) {
                still = null;
            }
            return;
        }
        retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getContext(), source);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing or unreadable duration gives 0, so the position wraps to 0 at every step
            // and the first frame repeats.
            durationMs = duration != null ? Long.parseLong(duration) : 0;
        } catch (RuntimeException e) {
            durationMs = 0;
        }
        // Reset so that each start plays from the beginning.
        positionMs = 0;
    }

    private void close() {
        still = null;
        if (retriever != null) {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
            retriever = null;
        }
    }

    // Runs on the worker thread; schedules itself until stopped or paused.
    private void sendNextFrame() {
        // Returning here posts no further step, which is how pause and stop end the loop.
        if (!thread.isRunning() || paused || (retriever == null && still == null)) {
            return;
        }
        Bitmap frame = still;
        if (frame == null) {
            try {
                // getFrameAtTime takes microseconds, hence the factor 1000. A failed read skips
                // the frame, but the position still advances.
                frame = evenSized(retriever.getFrameAtTime(positionMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC));
            } catch (RuntimeException ignored) {
            }
        }
        if (frame != null) {
            // A still picture is the same frame at every step: it is sent again but only drawn
            // once.
            boolean changed = frame != current;
            current = frame;
            // A local copy, so an onUnbind between the check and the send cannot null it mid-use.
            FrameSink.VideoSink sink = this.sink;
            if (sink != null) {
                sink.sendBitmap(frame);
            }
            if (changed) {
                postInvalidate();
            }
        }
        positionMs += FRAME_INTERVAL_MS;
        // For example, with durationMs 250 the positions are 0, 100, 200, then 300, which is over
        // 250, so playback goes back to 0.
        if (positionMs > durationMs) {
            positionMs = 0;
        }
        thread.post(nextFrame, FRAME_INTERVAL_MS);
    }

    /**
     * The frame, or its even-sized part: the call's VideoSink takes only frames whose sides are
     * even.
     */
    private static Bitmap evenSized(Bitmap frame) {
        // Sides below 2 are returned as they are, since & ~1 would make them 0. A 641x480 frame
        // becomes its top-left 640x480.
        if (frame == null || frame.getWidth() < 2 || frame.getHeight() < 2
                || (frame.getWidth() % 2 == 0 && frame.getHeight() % 2 == 0)) {
            return frame;
        }
        return Bitmap.createBitmap(frame, 0, 0, frame.getWidth() & ~1, frame.getHeight() & ~1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        VideoConsumerView.drawScaled(this, canvas, current, ScaleMode.FIT, dst, paint);
    }
}
