/*
 * A RecyclerView that keeps the newest item in view when its height changes. On a shrink, such as
 * when the keyboard opens, it always jumps to the last item. On a growth, it jumps to the last
 * item only if that item was already visible.
 */
package com.lanmezo.universal.internal.messaging;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class BottomLockedRecyclerView extends RecyclerView {

    public BottomLockedRecyclerView(Context context) {
        super(context);
    }

    public BottomLockedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomLockedRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The first sizing pass, coming from zero, is skipped because there is no earlier position
        // to keep.
        if(oldw <= 0 && oldh <= 0) {
            return;
        }

        Adapter adapter = getAdapter();
        LayoutManager layoutManager = getLayoutManager();
        if(adapter == null || !(layoutManager instanceof LinearLayoutManager)) {
            return;
        }

        int size = adapter.getItemCount();
        if(size <= 0 || h == oldh) {
            return;
        }

        final boolean reducedSize = h < oldh;
        int lastPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        // Example: with 10 items, the view grows while item 9 is visible and scrolls to 9; if only
        // items 3 to 6 were visible, it stays put.
        if(reducedSize || lastPosition == size - 1) {
            scrollToPosition(adapter.getItemCount() - 1);
        }
    }
}
