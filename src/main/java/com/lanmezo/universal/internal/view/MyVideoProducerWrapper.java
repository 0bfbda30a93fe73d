package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds the view of the local video producer (camera, USB camera or video player) in the call
 * screen's video container.
 */
public class MyVideoProducerWrapper extends FrameLayout {

    public MyVideoProducerWrapper(Context context) {
        super(context);
    }

    public MyVideoProducerWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the given producer view in place of the current one; null empties the wrapper.
     */
    public void setProducerView(View producerView) {
        if (producerView != null && producerView.getParent() == this) {
            return;
        }
        removeAllViews();
        if (producerView != null) {
            if (producerView.getParent() instanceof ViewGroup) {
                ((ViewGroup) producerView.getParent()).removeView(producerView);
            }
            addView(producerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }
}
