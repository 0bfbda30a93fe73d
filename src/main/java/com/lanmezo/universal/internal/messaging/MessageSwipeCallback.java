package com.lanmezo.universal.internal.messaging;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

// Swipe-to-dismiss for the overlay messages.
public class MessageSwipeCallback extends ItemTouchHelper.SimpleCallback {
    private OverlayAdapter adapter;

    private MessageSwipeCallback(OverlayAdapter adapter) {
        // No drag directions; swipe left or right.
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);

        this.adapter = adapter;
    }

    public static void attach(RecyclerView recyclerView, OverlayAdapter adapter) {
        new ItemTouchHelper(new MessageSwipeCallback(adapter))
                .attachToRecyclerView(recyclerView);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Other holders, such as the quick-action row, are ignored. Either swipe direction
        // dismisses.
        if (!(viewHolder instanceof OverlayAdapter.OverlayViewHolder)) {
            return;
        }
        adapter.dismissOverlay((OverlayAdapter.OverlayViewHolder) viewHolder);
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Other holders get 0 instead of super's value.
        if (viewHolder instanceof OverlayAdapter.OverlayViewHolder) {
            return super.getSwipeDirs(recyclerView, viewHolder);
        }
        return 0;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Always false, so rows are never moved.
        return false;
    }

    @Override
    public void onChildDraw(Canvas c,
                            RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder,
                            float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {

        // Fade out the view as it is swiped out of the parent's bounds
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Example: width 400 and dX -100 give alpha 0.75. Swiped a full width gives 0.
            final float alpha = 1 - Math.abs(dX) / viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
        }
        super.onChildDraw(c, recyclerView,
                viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        // Pause expiry while swiping, resume when idle
        switch (actionState) {
            // The swipe state stops the timer so a row is not dismissed mid-swipe. The idle state restarts the
            // full delay.
            case ItemTouchHelper.ACTION_STATE_SWIPE:
                adapter.cancelExpiry();
                break;
            case ItemTouchHelper.ACTION_STATE_IDLE:
                adapter.scheduleExpiry();
                break;
        }
    }
}
