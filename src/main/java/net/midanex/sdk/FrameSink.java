/*
 * Validates video and screenshare frames and forwards them to native send calls. ScreenshareSink
 * handles shared-screen frames and VideoSink handles video frames. Every send method first throws
 * if run on the main thread. It then runs a chain of checks: sink not closed, Rtcc CONNECTED, call
 * ACTIVE, the call's media control ready, and valid dimensions. Only after all of these pass does
 * it hand the data to a Jni method and return that method's boolean result. A failed check logs
 * and returns false, while a null frame throws. After close(), sends stop reaching native code for
 * good.
 */
package net.midanex.sdk;

import static net.midanex.sdk.internal.StateGuard.checkCallStatus;
import static net.midanex.sdk.internal.StateGuard.checkDimensions;
import static net.midanex.sdk.internal.StateGuard.checkFrameDimensions;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;

import java.nio.ByteBuffer;

import net.midanex.sdk.camera.LeveledLogger;
import net.midanex.sdk.internal.ErrorFactory;

/**
 * Used to send frames of bytes to the RTCC SDK
 */
public abstract class FrameSink {
    private static final LeveledLogger LOG = LeveledLogger.forCategory(LeveledLogger.LogCategory.SINK);
    /**
     * Package-visible so the subclasses can query the call's video and audio controls before
     * sending.
     */
    final Call call;
    private final Rtcc rtcc;
    /**
     * Volatile so that a close() made on one thread is seen by a sender running on another.
     */
    private volatile boolean closed;

    FrameSink(Rtcc rtcc, Call call) {
        this.rtcc = rtcc;
        this.call = call;
    }

    // Computes the scale that fits an image of the given size into maxPixels while keeping its aspect ratio.
    @SuppressWarnings("WeakerAccess") public static double computeScale(int width, int height, int maxPixels) {
        // Returns the factor that brings width*height to maxPixels with the same aspect ratio. For
        // 1920x1080 with 921600: ratio 1.777…, short side 720, long side 1280, and the factor is
        // 720/1080 = 0.667. The factor exceeds 1 when the image is smaller than the budget. For
        // 320x240 with 307200 it gives 2.
        if (width > 0 && height > 0) {
            double ratio = (double) Math.max(width, height) / Math.min(width, height);
            // Solves short*long = maxPixels under long = short*ratio, which gives short =
            // sqrt(maxPixels/ratio).
            double scaledShort = Math.sqrt(maxPixels / ratio);
            double scaledLong = scaledShort * ratio;

            // Both quotients are equal up to rounding; taking the min keeps the scaled image
            // within maxPixels.
            return Math.min(scaledShort / Math.min(width, height), scaledLong / Math.max(width, height));
        } else {
            // A zero or negative side means no scaling; the float literal widens to 1.0.
            return 1F;
        }
    }

    /**
     * Checks if the sink can send data.
     *
     * @return {@code true} if the sink can send data, {@code false} otherwise.
     */
    @SuppressWarnings("WeakerAccess") protected boolean isReadyToSend() {
        // The checks run in this order and stop at the first failure: closed, then Rtcc not
        // CONNECTED, then call not ACTIVE.
        if (!checkNotClosed()) {
            return false;
        } else if (rtcc.status() != Rtcc.Status.CONNECTED) {
            return false;
        }

        // The StateGuard check does the comparison for the call status; its result is the final
        // answer.
        return checkCallStatus(LOG, call, Call.CallStatus.ACTIVE);
    }

    private boolean checkNotClosed() {
        if (closed) {
            LOG.info("Sink must not be [teardown]");
            return false;
        }

        return true;
    }

    /**
     * Close the sink. The sink won't be usable anymore.
     */
    void close() {
        // One-way: nothing resets the flag, so a closed sink stays unusable.
        this.closed = true;
    }

    protected void checkNotMainThread() {
        // A thread without a Looper gets null from myLooper(), which never equals the main looper,
        // so plain worker threads pass.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw ErrorFactory.illegalState("[Sink] must be use from a background thread");
        }
    }

    /**
     * A shared screen sink.
     * <p>
     * Use {@link net.midanex.sdk.ScreenshareProducer} instead, if possible.
     */
    public static class ScreenshareSink extends FrameSink {
        public ScreenshareSink(Rtcc rtcc, Call call) {
            super(rtcc, call);
        }

        /**
         * Sends a bitmap.
         *
         * @param bitmap the bitmap to send.
         * @return {@code true} on success or {@code false} on error.
         */
        public boolean sendBitmap(Bitmap bitmap) {
            // The thread check comes before everything, so even a closed sink throws when called
            // from the main thread.
            checkNotMainThread();

            // Readiness is checked before null, so a null bitmap on a sink that isn't ready
            // returns false instead of throwing.
            if (!isReadyToSend()) {
                return false;
            } else if (bitmap == null) {
                throw ErrorFactory.nullArgument("[bitmap] must not be null");
            } else if (!call.getVideoControl().isSending()) {
                LOG.error("[Call] is not ready to send screenshare");
                return false;
            } else if (bitmap.isRecycled()) {
                LOG.error("[bitmap] must not be recycled");
                return false;
            } else if (!checkDimensions(LOG, bitmap.getWidth(), bitmap.getHeight())) {
                return false;
            }

            // The three trailing arguments are fixed and passed as they stand.
            return Jni.nSendShareBitmap(bitmap, 0, 0, 3);
        }

        /**
         * Sends a {@link java.nio.ByteBuffer}.
         *
         * @param data        the bytes to send.
         * @param width       the width of the image.
         * @param height      the height of the image.
         * @param format      the data format.
         * @param orientation the image orientation.
         * @param rotation    the additional image rotation.
         * @return {@code true} on success or {@code false} on error.
         */
        @SuppressWarnings("unused") @TargetApi(Build.VERSION_CODES.KITKAT) public boolean sendByteBuffer(
                ByteBuffer data, int width, int height, int format, int orientation, int rotation) {
            checkNotMainThread();

            if (!isReadyToSend()) {
                return false;
            } else if (data == null) {
                throw ErrorFactory.nullArgument("[bitmap] must not be null");
            } else if (!call.getVideoControl().isSending()) {
                LOG.error("[Call] is not ready to send screenshare");
                return false;
            } else if (!checkDimensions(LOG, width, height)) {
                return false;
            }

            // Format, orientation and rotation reach native code unchecked here; only the
            // dimensions were validated.
            return Jni.nSendShareByteBuffer(data, width, height, format, orientation, rotation);
        }
    }

    /**
     * A video sink.
     */
    public static class VideoSink extends FrameSink {
        public VideoSink(Rtcc rtcc, Call call) {
            super(rtcc, call);
        }

        @SuppressWarnings("unused") public boolean sendBitmap(Bitmap bitmap) {
            checkNotMainThread();

            // Null is checked first here, so a null bitmap throws even when the sink is closed or
            // the call is inactive.
            if (bitmap == null) {
                throw ErrorFactory.nullArgument("[bitmap] must not be null");
            } else if (!isReadyToSend()) {
                return false;
            } else if (!call.getAudioControl().isStarted()) {
                LOG.error("[Call] is not ready to send video");
                return false;
            } else if (bitmap.isRecycled()) {
                LOG.error("[bitmap] must not be recycled");
                return false;
            }

            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            if (!checkFrameDimensions(LOG, w, h)) {
                return false;
            }

            return Jni.nSendVideoBitmap(bitmap, 0, 0, 3);
        }

        //noinspection SameParameterValue
        @SuppressWarnings("unused") public boolean sendByteArray(byte[] data, int width, int height, int format, int orientation, int rotation) {
            checkNotMainThread();

            if (data == null) {
                throw ErrorFactory.nullArgument("[data] must not be null");
            } else if (!isReadyToSend()) {
                return false;
            } else if (!call.getAudioControl().isStarted()) {
                LOG.error("[Call] is not ready to send video");
                return false;
            } else if (!checkFrameDimensions(LOG, width, height)) {
                return false;
            } else if (orientation < 0 || orientation > 360) {
                LOG.error("[orientation] must be in range [0 - 360] but is [%d]", orientation);
                return false;
            }

            return Jni.nSendVideoByteArray(data, width, height, format, orientation, rotation);
        }

        //noinspection SameParameterValue
        @SuppressWarnings("unused") public boolean sendByteBuffer(ByteBuffer data, int width, int height, int format, int orientation, int rotation) {
            checkNotMainThread();

            if (data == null) {
                throw ErrorFactory.nullArgument("[data] must not be null");
            } else if (!isReadyToSend()) {
                return false;
            } else if (!call.getAudioControl().isStarted()) {
                LOG.error("[Call] is not ready to send video");
                return false;
            } else if (!checkFrameDimensions(LOG, width, height)) {
                return false;
            } else if (orientation < 0 || orientation > 360) {
                LOG.error("[orientation] must be in range [0 - 360] but is [%d]", orientation);
                return false;
            }

            // Runs the same check chain as sendByteArray, only with a ByteBuffer payload.
            return Jni.nSendVideoByteBuffer(data, width, height, format, orientation, rotation);
        }
    }
}
