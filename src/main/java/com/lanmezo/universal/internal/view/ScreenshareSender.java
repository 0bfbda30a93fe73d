package com.lanmezo.universal.internal.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

import net.midanex.sdk.FrameSink;
import net.midanex.sdk.camera.LeveledLogger;

/**
 * Captures a view into a Bitmap on the main thread and passes each captured
 * frame to the screenshare sink on a background thread.
 *
 * Call {@link #stop()} once the capture is no longer needed.
 */
public class ScreenshareSender extends Handler {

    private static final LeveledLogger LOG = LeveledLogger.forCategory(LeveledLogger.LogCategory.SCREEN_SHARE);
    private final HandlerThread sendThread;
    private final SendHandler sendHandler;
    private final WeakReference<View> viewRef;
    private final FrameSink.ScreenshareSink producerCallback;
    private boolean stopped;
    private ScreenshareListener listener;
    private Bitmap lastBitmap;
    private Canvas lastCanvas;

    public interface ScreenshareListener {
        void onScreenshareProducerSize(int sceneWidth, int sceneHeight);

        void onScreenshareProducerSize(int originalSceneWidth, int originalSceneHeight, int scaledSceneWidth, int scaledSceneHeight);

        void onScreenshareProducerSend(boolean sent);
    }

    /**
     * @param view           The root view to capture from.
     * @param producerSink   Internal API, used to pass the captured image on.
     */
    public ScreenshareSender(View view, FrameSink.ScreenshareSink producerSink) {
        // Captures run on the main looper, where the view is drawn. Sends run on sendThread.
        super(Looper.getMainLooper());
        this.producerCallback = producerSink;
        viewRef = new WeakReference<View>(view);
        sendThread = new HandlerThread("ScreenshareSenderHandlerThread");
        sendThread.start();
        sendHandler = new SendHandler(sendThread.getLooper());
        if (view instanceof WebView) {
            // A WebView is sent at 1 fps instead of the default 200 ms interval.
            sendHandler.setFrameRate(1);
        }
        // Starts the loop: capture on the main thread, send on sendThread, then the send
        // schedules the next capture.
        sendEmptyMessage(MSG_CAPTURE_FRAME);
    }

    private static final int MSG_CAPTURE_FRAME = 1;

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MSG_CAPTURE_FRAME) {
            captureFrame();
        } else {
            super.handleMessage(msg);
        }
    }

    private void captureFrame() {
        synchronized (this) {
            if (stopped) {
                return;
            }

            Bitmap bitmap = lastBitmap;
            Canvas canvas = lastCanvas;
            View view = viewRef.get();
            // Returning here schedules nothing, so the capture loop ends. A view without a size
            // yet (not laid out) is captured again one frame interval later.
            if (view == null) {
                return;
            }
            final boolean isWebView = view instanceof WebView;
            final int viewWidth = view.getWidth();
            final int viewHeight = view.getHeight();
            final int viewArea = viewWidth * viewHeight;
            if (viewWidth <= 0 || viewHeight <= 0) {
                sendEmptyMessageDelayed(MSG_CAPTURE_FRAME, sendHandler.frameIntervalMs);
                return;
            }
            double scaleFactor = 1.0;
            int bitmapWidth = viewWidth;
            int bitmapHeight = viewHeight;
            boolean scaled = false;
            // largest number of pixels captured per frame
            int maxArea = 2073600;
            // The bitmap is scaled down when the view has more pixels than maxArea. Example:
            // 2560x1440 is 3686400 px, which is above the limit.
            if (viewArea > maxArea) {
                scaled = true;
                scaleFactor = FrameSink.computeScale(bitmapWidth, bitmapHeight, maxArea);
                bitmapWidth = (int)(viewWidth * scaleFactor);
                bitmapHeight = (int)(viewHeight * scaleFactor);
            }

            if (canvas == null) {
                canvas = new Canvas();
            }
            // The bitmap is reused while its size is unchanged. On a size change a new one is
            // allocated and the listener is told once.
            if (bitmap == null || bitmap.getWidth() != bitmapWidth || bitmap.getHeight() != bitmapHeight) {
                if (bitmap != null) {
                    bitmap.recycle();
                }

                if (scaled) {
                    if (LOG.isInfoEnabled()) {
                        LOG.debug("Screenshare exceed allowed size limit! %dx%d (%dpx) is greater than %dpx", viewWidth, viewHeight, viewArea, maxArea);
                        LOG.info("Scaling factor of %f will be applied -> %dx%d", scaleFactor, bitmapWidth, bitmapHeight);
                    }
                    if (listener != null) {
                        listener.onScreenshareProducerSize(viewWidth, viewHeight, bitmapWidth, bitmapHeight);
                    }
                } else if (listener != null) {
                    listener.onScreenshareProducerSize(bitmapWidth, bitmapHeight);
                }


                bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                bitmap.setHasAlpha(false);
                canvas.setBitmap(bitmap);
            }

            // The translate is applied before the scale, so it is in bitmap pixels and the scroll
            // must be multiplied by scaleFactor.
            if (isWebView) {
                canvas.save();
                // support for scrolling of WebView-s
                canvas.translate(-view.getScrollX() * (float)scaleFactor, -view.getScrollY() * (float)scaleFactor);
            }

            if (scaleFactor < 1.0) {
                canvas.save();
                // scale the drawing down to fit the smaller bitmap
                canvas.scale((float)scaleFactor, (float)scaleFactor);
            }

            // draw the view into the bitmap
            view.draw(canvas);
            // The restores undo the saves in reverse order.
            if (scaleFactor < 1.0) {
                canvas.restore();
            }
            if (isWebView) {
                canvas.restore();
            }

            // now pass the bitmap to the producer's callback
            lastBitmap = bitmap;
            lastCanvas = canvas;
            // if the previous frame has not been sent yet it is skipped
            sendHandler.removeMessages(MSG_CAPTURE_FRAME);
            if (!stopped) {
                // The next capture is posted by the send handler after the send finishes, so any
                // capture still pending is dropped.
                removeMessages(MSG_CAPTURE_FRAME);
                sendHandler.sendMessage(sendHandler.obtainMessage(MSG_CAPTURE_FRAME, bitmap));
            }
        }
    }

    public void setListener(ScreenshareListener listener) {
        this.listener = listener;
    }

    /**
     * Calling this more than once has no further effect. Cleanup is posted to sendThread so the
     * last bitmap is recycled after any send in progress there. The sender cannot be restarted.
     */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        removeCallbacksAndMessages(null);
        sendHandler.removeCallbacksAndMessages(null);
        sendHandler.sendEmptyMessage(MSG_STOP);
    }

    private static final int MSG_STOP = 0;

    private class SendHandler extends Handler {

        private long frameIntervalMs = 200;

        public SendHandler(Looper looper) {
            super(looper);
        }

        public void setFrameRate(int framesPerSecond) {
            // Uses integer division: 3 fps gives 333 ms, and 0 throws ArithmeticException.
            frameIntervalMs = 1000 / framesPerSecond;
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_STOP:
                    if (lastBitmap != null) {
                        lastBitmap.recycle();
                        lastBitmap = null;
                    }
                    if (lastCanvas != null) {
                        lastCanvas = null;
                    }
                    sendThread.quit();
                    viewRef.clear();
                    break;
                case MSG_CAPTURE_FRAME:
                    if (stopped) {
                        break;
                    }
                    // send the captured bitmap
                    long startTimeMs = SystemClock.elapsedRealtime();
                    boolean sendSuccess;
                    Bitmap bitmap = (Bitmap) msg.obj;
                    // A frame recycled by a resize before it was sent is skipped, and no next
                    // capture is scheduled from here.
                    if (bitmap == null || bitmap.isRecycled()) {
                        break;
                    }
                    sendSuccess = producerCallback.sendBitmap(bitmap);
                    if (listener != null) {
                        listener.onScreenshareProducerSend(sendSuccess);
                    }
                    // Only a bitmap that a resize has already replaced is recycled. The current
                    // bitmap is kept for reuse.
                    if (bitmap != lastBitmap) {
                        bitmap.recycle();
                    }
                    if (!stopped) {
                        long delayMs;
                        // Example: with a 200 ms interval and a 150 ms send, the next capture
                        // comes after 50 ms. A failed send waits the full interval.
                        if (sendSuccess) {
                            long timeTaken = SystemClock.elapsedRealtime() - startTimeMs;
                            //for every send we always schedule the next respecting the frameRate
                            delayMs = Math.max(0, frameIntervalMs - timeTaken);
                        } else {
                            delayMs = frameIntervalMs;
                        }
                        ScreenshareSender.this.sendEmptyMessageDelayed(MSG_CAPTURE_FRAME, delayMs);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
