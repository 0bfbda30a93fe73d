package net.midanex.sdk;

/**
 * Defines the methods required by a class to send the local video of a call through
 * {@code AudioControl}, the call's video module.
 */
public interface VideoProducer {

    /**
     * Called when the producer is set on the video module.
     *
     * @param call the call instance that is bound to the module.
     * @param sink the sink to push frames to.
     */
    void onBind(Call call, FrameSink.VideoSink sink);

    /**
     * Called when the producer is removed from the video module.
     */
    void onUnbind();

    /**
     * Called when sending video starts.
     */
    void onStart();

    /**
     * Called when sending video stops.
     */
    void onStop();

    /**
     * @return {@code true} while the producer is started.
     */
    boolean isStarted();
}
