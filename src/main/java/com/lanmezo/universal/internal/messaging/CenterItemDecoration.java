/*
 * Centers each item horizontally by measuring it against the parent's inner width and putting half
 * of the leftover space on each side.
 */
package com.lanmezo.universal.internal.messaging;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class CenterItemDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // Width is capped at the parent's width and height is left unbounded, so the child reports
        // its natural width before its offsets are chosen.
        int parentWidthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.AT_MOST);
        int parentHeightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        final int childWidthSpec = ViewGroup.getChildMeasureSpec(parentWidthSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(),
                view.getLayoutParams().width);
        final int childHeightSpec = ViewGroup.getChildMeasureSpec(parentHeightSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(),
                view.getLayoutParams().height);
        view.measure(childWidthSpec, childHeightSpec);

        // Example: a 400 px parent with 20 px padding on each side and a 200 px child leaves 160,
        // so each side gets 80. An odd leftover loses 1 px, and a child wider than the space gets
        // negative offsets.
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight() - view.getMeasuredWidth();

        width /= 2;

        outRect.set(width, 0,  width, 0);
    }
}
