/*
 * A RecyclerView that declines touches on empty space, so they reach the views beneath it. It also
 * declines them when hidden or when its adapter is missing or empty. isTouchTarget applies the
 * same test for callers.
 */
package com.lanmezo.universal.internal.messaging;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class TouchThroughRecyclerView extends RecyclerView {

    public TouchThroughRecyclerView(Context context) {
        super(context);
    }

    public TouchThroughRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchThroughRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private boolean isInactive() {
        return getVisibility() != View.VISIBLE || getAdapter() == null || getAdapter().getItemCount() == 0;
    }

    public boolean isTouchTarget(MotionEvent event) {
        return !isInactive() && findChildViewUnder(event.getX(), event.getY()) != null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is filtered; returning false there means the rest of that gesture is
        // not delivered here, while gestures that start on an item pass through unchanged.
        final boolean dispatch = !(ev.getAction() == MotionEvent.ACTION_DOWN && (isInactive() || findChildViewUnder(ev.getX(), ev.getY()) == null));
        return dispatch && super.dispatchTouchEvent(ev);
    }
}
