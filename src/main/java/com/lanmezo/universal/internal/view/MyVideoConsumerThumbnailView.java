/*
 * Wraps the SDK's video consumer view for the thumbnail strip and forwards bind, start, stop,
 * frame, size and draw events to a StatsOverlay. The overlay uses these to count frames, track the
 * participant and draw its stats over the video. Visibility changes go through post, so they run
 * on the view's UI thread whichever thread binds or unbinds.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;

import net.midanex.sdk.Call;
import net.midanex.sdk.Frame;
import net.midanex.sdk.Participant;
import net.midanex.sdk.internal.view.VideoConsumerView;

/**
 * The video of one conference participant in the thumbnail strip: rounded, shown only while the
 * participant is bound, with the debug stats drawn over it when enabled.
 */
public class MyVideoConsumerThumbnailView extends VideoConsumerView {

    private final StatsOverlay debug = new StatsOverlay();

    public MyVideoConsumerThumbnailView(Context context) {
        super(context);
        debug.setup(this);
        // Rounded clipping uses outline APIs that exist only from Lollipop; older devices show
        // square corners.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setOutlineProvider(new RoundOutlineProvider());
            setClipToOutline(true);
        }
    }

    public void setDebugEnabled(boolean enabled) {
        debug.setEnabled(enabled);
        // postInvalidate works from any thread, so the overlay shows or hides on the next draw.
        postInvalidate();
    }

    @Override
    public void onBind(Call call, Participant participant) {
        super.onBind(call, participant);
        debug.setParticipant(call, participant);
        post(new Runnable() {
            @Override
            public void run() {
                setVisibility(VISIBLE);
            }
        });
    }

    @Override
    public void onUnbind() {
        super.onUnbind();
        debug.reset();
        post(new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        debug.markUpdated();
    }

    @Override
    public void onStop() {
        super.onStop();
        debug.clearUpdated();
    }

    @Override
    public void onFrame(Frame frame) {
        // Counted before the frame is passed on to the SDK view.
        debug.countFrame();
        super.onFrame(frame);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        debug.setSceneSize(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        debug.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // As wide as 4:3 of the strip's height.
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // For example, a strip 90 pixels high gives a thumbnail 120 pixels wide; integer division
        // rounds down, so a height of 100 gives 133.
        setMeasuredDimension(height * 4 / 3, height);
    }
}
