/*
 * A horizontal scrolling strip that keeps one thumbnail view per shown participant inside its
 * single child group, plus an overlay created on demand. setup() must run first: updateLayout,
 * ensureOverlay and onSizeChanged do nothing until it has set ready. Touch handling allows
 * horizontal scrolling only when the thumbnails are wider than the strip, and backs off once a
 * vertical drag passes the touch slop. updateParticipants matches child views to the participant
 * array by position, reusing views, appending new ones or cutting off the surplus.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.call.CallSession;
import com.lanmezo.universal.util.AutoHideTimer;

import net.midanex.sdk.Participant;
import net.midanex.sdk.camera.LeveledLogger;

public class MyVideoConsumerThumbnailContainer extends HorizontalScrollView {

    static {
        LeveledLogger.forCategory(LeveledLogger.LogCategory.VIDEO_CONSUMER);
    }

    /**
     * One rectangle shared by every overlay setup, attach and layout call.
     */
    private final Rect visibleRect = new Rect();

    private ViewGroup thumbnailGroup;
    private ThumbnailLayout thumbnailLayout;
    private VideoPlayerBar playerBar;
    /**
     * Recomputed on each ACTION_DOWN and cleared for the rest of the gesture by a vertical drag.
     */
    private boolean canScroll = true;
    private ThumbnailOverlay thumbnailOverlay;
    private boolean ready = false;

    private AutoHideTimer autoHideTimer;
    private CallSession session;

    /**
     * Set once vertical movement passes the slop, and cleared on up or cancel.
     */
    private boolean dragging;

    private int touchSlop;
    private int touchStartY;

    public MyVideoConsumerThumbnailContainer(Context context) {
        super(context);
        initTouchSlop();
    }

    public MyVideoConsumerThumbnailContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchSlop();
    }

    public MyVideoConsumerThumbnailContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTouchSlop();
    }

    /**
     * In the layout editor the slop stays 0.
     */
    @SuppressLint("InflateParams")
    private void initTouchSlop() {
        if (isInEditMode()) {
            return;
        }
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * Returns false until onFinishInflate has found the group.
     */
    private boolean isContentWider() {
        if (thumbnailGroup != null) {

            int thumbnailWidth = thumbnailGroup.getWidth();

            // For example, a group 900 px wide with 8 px padding on each side gives 916. Scrolling
            // is allowed when this view is narrower than that; its margins lie outside its width.
            int contentWidth = thumbnailWidth + getPaddingLeft() + getPaddingRight();

            return getWidth() < contentWidth;
        }
        return false;
    }

    /**
     * New thumbnails start hidden. Their debug display follows the on-screen-display setting, and
     * a null value counts as off.
     */
    private MyVideoConsumerThumbnailView createThumbnailView() {
        MyVideoConsumerThumbnailView thumbnail = new MyVideoConsumerThumbnailView(getContext());
        thumbnail.setVisibility(View.GONE);
        thumbnail.setDebugEnabled(Boolean.TRUE.equals(UniversalSdk.getSettings().onScreenDisplay().get()));
        return thumbnail;
    }

    /**
     * Marks the container ready, which unlocks the overlay and layout methods.
     */
    public void setup(AutoHideTimer autoHideTimer, ThumbnailLayout thumbnailLayout, VideoPlayerBar playerBar, CallSession session) {
        this.autoHideTimer = autoHideTimer;
        this.thumbnailLayout = thumbnailLayout;
        this.playerBar = playerBar;
        this.ready = true;
        this.session = session;
    }

    /**
     * Reapplies the overlay setup and lays it out in the shared rectangle. Nothing happens before
     * ensureOverlay has created the overlay.
     */
    public void updateLayout() {

        if (!ready) {
            return;
        }

        if (thumbnailOverlay != null) {
            ThumbnailOverlay.setup(thumbnailOverlay, visibleRect, 0, autoHideTimer, thumbnailLayout, playerBar, getContext());
            thumbnailOverlay.layout(visibleRect);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The first child is taken as the group that holds the thumbnails.
        thumbnailGroup = (ViewGroup) getChildAt(0);
    }

    /**
     * Scrolling is declined when content fits the strip or a vertical drag is under way, so those
     * gestures are not taken over by this view.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (!isEnabled()) {
            return false;
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                canScroll = isContentWider();
                touchStartY = (int) ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                int currentY = (int) ev.getY();
                // For example, with a slop of 16 and a touch starting at y 100, reaching y 120 (20
                // > 16) stops scrolling until the next ACTION_DOWN.
                if (Math.abs(currentY - touchStartY) > touchSlop) {
                    canScroll = false;
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                dragging = false;
                break;
            default:
                ;
        }

        if (!canScroll) {
            return false;
        }

        if (dragging) {
            return false;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (!ready) {
            return;
        }

        if (thumbnailOverlay != null) {
            thumbnailOverlay.refresh(true);
        }
    }

    /**
     * ACTION_DOWN is left unconsumed when scrolling is not allowed, so the rest of the gesture is
     * not claimed by this view.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (canScroll && !dragging) {
                    return super.onTouchEvent(ev);
                }
                return false;
            default:
                return super.onTouchEvent(ev);
        }
    }

    /**
     * The overlay is created at most once; its third argument is true only for the host role.
     */
    public void ensureOverlay() {
        if (!ready) {
            return;
        }

        if (thumbnailOverlay == null) {
            thumbnailOverlay = new ThumbnailOverlay(this, true, session.config.getRole() == CallSession.Role.HOST);
            ThumbnailOverlay.setup(thumbnailOverlay, visibleRect, 0, autoHideTimer, thumbnailLayout, playerBar, getContext());
            thumbnailOverlay.attach(visibleRect);
        }
    }

    /**
     * Without self, participants[0] is skipped. For example, 4 participants and 5 existing
     * children give start 1 and 3 needed views: children 0 to 2 take participants 1 to 3, and at v
     * = 3 no participant remains, so children 3 and 4 are removed. A participant whose view is
     * missing gets a new one appended.
     */
    public void updateParticipants(Participant[] participants, boolean hasSelf) {

        int start = (hasSelf == false) ? 1 : 0;
        int endRemote = (hasSelf == true) ? participants.length : participants.length - 1;
        int thumbnailCount = Math.max(thumbnailGroup.getChildCount(), endRemote);

        for (int v = 0, n = start; v < thumbnailCount; n++, v++) {

            MyVideoConsumerThumbnailView t = (MyVideoConsumerThumbnailView) thumbnailGroup.getChildAt(v);
            Participant p = (n < participants.length) ? participants[n] : null;

            if (t == null && p == null) {
                break;
            }

            if (t == null) {
                addThumbnail(p);
                continue;
            }
            if (p == null) {
                removeThumbnailsFrom(v);
                break;
            }
            // The consumer is reassigned only when it differs; otherwise the existing view is just
            // redrawn.
            if (p.getVideoConsumer() != t) {
                p.setVideoConsumer(t);
            } else {
                t.postInvalidate();
            }
        }
    }

    /**
     * Removes every child from the given index to the end.
     */
    private void removeThumbnailsFrom(int removeIndex) {
        thumbnailGroup.removeViews(removeIndex, thumbnailGroup.getChildCount() - removeIndex);
    }

    /**
     * Appending places the view at index v, because the loop reaches this only when no child
     * exists there. The view fills the strip's height and wraps its width.
     */
    private void addThumbnail(Participant p) {
        MyVideoConsumerThumbnailView t = createThumbnailView();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        thumbnailGroup.addView(t, params);
        p.setVideoConsumer(t);
    }
}
