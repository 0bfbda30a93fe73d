package com.lanmezo.universal.util;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Shows a set of views (the call controls) and hides them again after a delay without
 * interaction. Each show() restarts the delay.
 */
public class AutoHideTimer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long delayMs;
    private final View[] views;
    private boolean shown = true;
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public AutoHideTimer(long delayMs, View... views) {
        this.delayMs = delayMs;
        this.views = views;
    }

    public void show() {
        shown = true;
        for (View view : views) {
            view.setVisibility(View.VISIBLE);
        }
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, delayMs);
    }

    public void hide() {
        shown = false;
        handler.removeCallbacks(hideRunnable);
        for (View view : views) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Shown views are hidden, hidden ones shown.
     */
    public void toggle() {
        if (shown) {
            hide();
        } else {
            show();
        }
    }

    public void cancel() {
        handler.removeCallbacks(hideRunnable);
    }
}
