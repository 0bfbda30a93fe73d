package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import com.lanmezo.universal.util.AutoHideTimer;

/**
 * Places the participant thumbnail strip (the container) inside the visible part of the call
 * screen: at its top or bottom edge, clear of the video player bar.
 */
public class ThumbnailOverlay {

    private final View container;
    private final boolean animated;
    private final boolean isHost;
    private final Rect visible = new Rect();
    private ThumbnailLayout layout;
    private boolean attached;

    public ThumbnailOverlay(View container, boolean animated, boolean isHost) {
        this.container = container;
        this.animated = animated;
        this.isHost = isHost;
    }

    /**
     * Fills visible with the part of the container's parent the strip may use: the parent less
     * margin dp on each side and less the player bar when it shows. Without a layout, a host's
     * strip goes to the top and any other's to the bottom, under the controls while the timer
     * shows them.
     */
    public static void setup(ThumbnailOverlay overlay, Rect visible, int margin, AutoHideTimer timer, ThumbnailLayout layout, VideoPlayerBar playerBar, Context context) {
        View parent = (View) overlay.container.getParent();
        if (parent != null) {
            visible.set(0, 0, parent.getWidth(), parent.getHeight());
        } else {
            visible.set(0, 0, overlay.container.getWidth(), overlay.container.getHeight());
        }
        int marginPx = Math.round(margin * context.getResources().getDisplayMetrics().density);
        visible.inset(marginPx, marginPx);
        if (playerBar != null && playerBar.getVisibility() == View.VISIBLE) {
            visible.bottom -= playerBar.getHeight();
        }
        if (layout != null) {
            overlay.layout = layout;
        } else {
            overlay.layout = overlay.isHost ? ThumbnailLayout.TOP : ThumbnailLayout.BOTTOM;
        }
    }

    public void attach(Rect visible) {
        attached = true;
        container.setVisibility(View.VISIBLE);
        layout(visible);
    }

    public void layout(Rect visible) {
        this.visible.set(visible);
        move(animated);
    }

    public void refresh(boolean animate) {
        move(animate && animated);
    }

    private void move(boolean animate) {
        if (!attached || layout == null) {
            return;
        }
        int top = layout == ThumbnailLayout.TOP ? visible.top : visible.bottom - container.getHeight();
        float translationY = top - container.getTop();
        if (animate) {
            container.animate().translationY(translationY).start();
        } else {
            container.setTranslationY(translationY);
        }
    }
}
