package net.midanex.sdk;

/**
 * Defines the methods required by a class to integrate with {@code ScreenshareModule}.
 */
public interface ScreenshareProducer {

	/**
	 * Called when the producer is set on the {@link ScreenshareModule}.
	 *
	 * @param call the call instance that is bound to the module.
	 * @param sink the sink to push frames to.
	 */
	void onBind(Call call, FrameSink.ScreenshareSink sink);

	/**
	 * Called when the producer is removed from the {@link ScreenshareModule}.
	 */
	void onUnbind();

	/**
	 * Called when sharing starts.
	 * <p>
	 * Do not call this directly. To start sharing, call {@link ScreenshareModule#start()}.
	 */
	void onStart();

	/**
	 * Called when sharing stops.
	 * <p>
	 * Do not call this directly. To stop sharing, call {@link ScreenshareModule#stop()}.
	 */
	void onStop();

	/**
	 * Allows to know the current sharing state.
	 *
	 * @return {@code true} if sharing is started.
	 */
	boolean isStarted();
}
