package net.midanex.sdk;

/**
 * <em>RTC.cloud SDK</em>: Provides hooks to consume {@code Frame} source data directly.
 *
 *
 */
public interface FrameConsumer {

    void onBind(Call call);

    void onUnbind();

    void onStart();

    void onStop();

    void onFrame(Frame frame);

	/**
	 * The screenshare fetcher passes a frame to onFrame only while this returns true. Otherwise
	 * the frame is skipped.
	 */
	boolean isStarted();

}
