package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The control bar shown along the bottom of the call screen while a video file is shared; the
 * thumbnail strip keeps clear of it.
 */
public class VideoPlayerBar extends LinearLayout {

    public VideoPlayerBar(Context context) {
        super(context);
    }

    public VideoPlayerBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
