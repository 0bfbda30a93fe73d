/*
 * Keeps the consumer view, thumbnail container and producer wrapper inside a call's video
 * container in the stacking order that CallUtils.canShowVideo calls for. The producer comes first
 * when it returns true, and the consumer comes first when it returns false. reorderViews reads the
 * current child indexes and compares the detected order with the expected one. It moves two views
 * only when the orders differ.
 */
package com.lanmezo.universal.internal.ui;

import android.widget.FrameLayout;

import com.lanmezo.universal.call.CallSession;
import com.lanmezo.universal.internal.callhelpers.CallUtils;
import com.lanmezo.universal.internal.view.MyVideoConsumerThumbnailContainer;
import com.lanmezo.universal.internal.view.MyVideoConsumerView;
import com.lanmezo.universal.internal.view.MyVideoProducerWrapper;

import net.midanex.sdk.Call;

/**
 * Stacking order of the consumer, thumbnail and producer views inside the video container.
 */
public enum ThumbnailOrder {

    CONSUMER_THUMBNAILS_PRODUCER,
    PRODUCER_THUMBNAILS_CONSUMER;

    /**
     * Swaps the consumer and producer ends of the stack, so it assumes all three views are
     * children of videoContainer.
     */
    public static void reorderViews(CallSession callSession, Call call, FrameLayout videoContainer, MyVideoConsumerView consumerView, MyVideoConsumerThumbnailContainer thumbnailContainer, MyVideoProducerWrapper producerWrapper) {
        ThumbnailOrder currentOrder = detectOrder(videoContainer, consumerView, thumbnailContainer, producerWrapper);
        ThumbnailOrder expectedOrder = expectedOrder(callSession,call);

        if (currentOrder == expectedOrder) {
            return;
        }
        // The producer index is read before any removal, and both views are reinserted at that
        // index. Children [consumer, thumbnails, producer] become [producer, thumbnails,
        // consumer], and the reverse case gives back the first order.
        int producerViewIndex = videoContainer.indexOfChild(producerWrapper);
        videoContainer.removeView(thumbnailContainer);
        videoContainer.addView(thumbnailContainer, producerViewIndex);
        videoContainer.removeView(consumerView);
        videoContainer.addView(consumerView, producerViewIndex);
    }

    private static ThumbnailOrder detectOrder(FrameLayout videoContainer, MyVideoConsumerView consumerView, MyVideoConsumerThumbnailContainer thumbnailContainer, MyVideoProducerWrapper producerWrapper) {
        ThumbnailOrder currentOrder;
        int consumerViewIndex = videoContainer.indexOfChild(consumerView);
        int thumbnailViewIndex = videoContainer.indexOfChild(thumbnailContainer);
        int producerViewIndex = videoContainer.indexOfChild(producerWrapper);
        // Only the strict index order consumer < thumbnails < producer counts as
        // CONSUMER_THUMBNAILS_PRODUCER; any other arrangement is reported as
        // PRODUCER_THUMBNAILS_CONSUMER.
        if (consumerViewIndex < thumbnailViewIndex && thumbnailViewIndex < producerViewIndex) {
            currentOrder = CONSUMER_THUMBNAILS_PRODUCER;
        } else {
            currentOrder = PRODUCER_THUMBNAILS_CONSUMER;
        }
        return currentOrder;
    }

    private static ThumbnailOrder expectedOrder(CallSession callSession, Call call) {
        ThumbnailOrder expectedOrder;
        if (CallUtils.canShowVideo(callSession, call)) {
            expectedOrder = PRODUCER_THUMBNAILS_CONSUMER;
        } else {
            expectedOrder = CONSUMER_THUMBNAILS_PRODUCER;
        }
        return expectedOrder;
    }
}
