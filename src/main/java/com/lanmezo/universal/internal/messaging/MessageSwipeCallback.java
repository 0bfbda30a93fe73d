package com.lanmezo.universal.internal.messaging;

import android.graphics.Canvas;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.f_2;

// Swipe-to-dismiss for the overlay messages.
public class MessageSwipeCallback extends f_2.i {
    private OverlayAdapter adapter;

    private MessageSwipeCallback(OverlayAdapter adapter) {
        // No drag directions; swipe left or right.
        super(0, 12);

        this.adapter = adapter;
    }

    public static void attach(RecyclerView recyclerView, OverlayAdapter adapter) {
        new f_2(new MessageSwipeCallback(adapter))
                .a(recyclerView);
    }

    @Override
    public void b(RecyclerView.d0 viewHolder, int direction) {
        // Other holders, such as the quick-action row, are ignored. Either swipe direction
        // dismisses.
        if (!(viewHolder instanceof OverlayAdapter.OverlayViewHolder)) {
            return;
        }
        adapter.dismissOverlay((OverlayAdapter.OverlayViewHolder) viewHolder);
    }

    @Override
    public int f(RecyclerView recyclerView, RecyclerView.d0 viewHolder) {
        // Other holders get 0 instead of super's value.
        if (viewHolder instanceof OverlayAdapter.OverlayViewHolder) {
            return super.f(recyclerView, viewHolder);
        }
        return 0;
    }

    @Override
    public boolean b(RecyclerView recyclerView, RecyclerView.d0 viewHolder, RecyclerView.d0 target) {
        // Always false, so rows are never moved.
        return false;
    }

    @Override
    public void a(Canvas c,
                            RecyclerView recyclerView,
                            RecyclerView.d0 viewHolder,
                            float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {

        // Fade out the view as it is swiped out of the parent's bounds
        if (actionState == 1) {
            // Example: width 400 and dX -100 give alpha 0.75. Swiped a full width gives 0.
            final float transparency = 1 - Math.abs(dX) / viewHolder.a.getWidth();
            viewHolder.a.setAlpha(transparency);
        }
        super.a(c, recyclerView,
                viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void a(RecyclerView.d0 viewHolder, int actionState) {
        super.a(viewHolder, actionState);
        // Pause expiry while swiping, resume when idle
        switch (actionState) {
            // State 1 stops the timer so a row is not dismissed mid-swipe. State 0 restarts the
            // full delay.
            case 1:
                adapter.cancelExpiry();
                break;
            case 0:
                adapter.scheduleExpiry();
                break;
        }
    }
}
