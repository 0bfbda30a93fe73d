package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.util.AttributeSet;

import net.midanex.sdk.internal.view.VideoConsumerView;

/**
 * The call screen's main remote video, bound to the call's first remote participant.
 */
public class MyVideoConsumerView extends VideoConsumerView {

    public MyVideoConsumerView(Context context) {
        super(context);
    }

    public MyVideoConsumerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
