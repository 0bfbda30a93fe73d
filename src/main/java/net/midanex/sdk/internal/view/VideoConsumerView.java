/*
 * Threads meet through volatile fields. onFrame stores the latest frame, and postInvalidate
 * schedules onDraw on the UI thread. If frames arrive faster than the UI draws, each overwrites
 * the last and only the newest is shown. onStop and onUnbind clear the frame and repaint, which
 * leaves the view blank. onFrame does not check started; within this class that flag is read only
 * by isStarted.
 */
package net.midanex.sdk.internal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import net.midanex.sdk.Call;
import net.midanex.sdk.Frame;
import net.midanex.sdk.Participant;
import net.midanex.sdk.ParticipantConsumer;
import net.midanex.sdk.camera.LeveledLogger;
import net.midanex.sdk.camera.ScaleMode;
import net.midanex.sdk.camera.ViewUtils;

/**
 * Shows the video of one participant: bind it with Participant.setVideoConsumer. Frames arrive on
 * the fetcher thread and are drawn on the next pass of the UI thread, scaled by the scale type.
 */
public class VideoConsumerView extends View implements ParticipantConsumer {
    private static final LeveledLogger LOG = LeveledLogger.forCategory(LeveledLogger.LogCategory.VIDEO_CONSUMER);

    /**
     * Filtering smooths the bitmap when it is scaled up or down to the view size.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused on every draw to avoid allocating in onDraw; only the UI thread touches it.
     */
    private final RectF dst = new RectF();
    /**
     * Not volatile: it is written and read on the UI thread, since setScaleType calls invalidate,
     * which Android requires to run there.
     */
    private ScaleMode scaleType = ScaleMode.FIT;
    private volatile boolean started;
    private volatile Participant participant;
    private volatile Frame frame;

    public VideoConsumerView(Context context) {
        super(context);
    }

    public VideoConsumerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScaleType(ScaleMode scaleType) {
        this.scaleType = scaleType;
        invalidate();
    }

    @Override
    public void onBind(Call call, Participant participant) {
        LOG.debug("onBind(%s)", participant);
        this.participant = participant;
    }

    @Override
    public void onUnbind() {
        LOG.debug("onUnbind()");
        participant = null;
        started = false;
        frame = null;
        // postInvalidate works from any thread, so these callbacks need not run on the UI thread.
        postInvalidate();
    }

    @Override
    public void onStart() {
        started = true;
    }

    @Override
    public void onStop() {
        started = false;
        frame = null;
        postInvalidate();
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void onFrame(Frame frame) {
        this.frame = frame;
        postInvalidate();
    }

    @Override
    public Participant participant() {
        return participant;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Read once into a local, so a concurrent onStop that nulls the field cannot cause a null
        // dereference between the check and the draw.
        Frame frame = this.frame;
        if (frame != null) {
            drawScaled(this, canvas, frame.bitmap, scaleType, dst, paint);
        }
    }

    /**
     * Draws the whole bitmap into the view, scaled by the scale mode (dst receives the place);
     * nothing for a missing or recycled bitmap.
     */
    public static void drawScaled(View view, Canvas canvas, Bitmap bitmap, ScaleMode scaleMode, RectF dst, Paint paint) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        // dst is recomputed from the current view size on every draw, so a resize takes effect on
        // the next frame or invalidate.
        ViewUtils.applyScaleMode(scaleMode, dst, bitmap.getWidth(), bitmap.getHeight(), view.getWidth(), view.getHeight());
        ViewUtils.drawBitmapSafely(canvas, bitmap, null, dst, paint);
    }
}
