/*
 * Runs a background thread that keeps pulling frames from the native layer through a FrameCache
 * and hands each one to the current consumer. The base class owns the loop: it calls fetchFrame
 * again and again while running is true, waits on pauseLock while it is false, and exits on
 * teardown or interrupt. Each subclass constructor starts its own thread. Because running begins
 * false, every new fetcher waits idle until doResume is called.
 */
package net.midanex.sdk;

import net.midanex.sdk.camera.LeveledLogger;
import net.midanex.sdk.camera.LeveledLogger.LogCategory;

/**
 * The Fetchers
 *
 */
public abstract  class FrameFetcherThread extends Thread {

	private static final LeveledLogger log = LeveledLogger.forCategory(LogCategory.ENGINE);

	private final Object pauseLock = new Object();
	/**
	 * Set only by teardown and checked at the top of each loop pass, so the loop still ends on its
	 * next pass even if the interrupt flag is no longer set.
	 */
	private volatile boolean terminated;

	/**
	 * Volatile so that both the loop and fetchFrame see changes made by doPause and doResume from
	 * other threads.
	 */
	volatile boolean running;

	final Call call;
	final FrameCache cache;

	FrameFetcherThread(String threadName, Call call, FrameCache cache) {
		super(threadName);
		this.call = call;
		this.cache = cache;
		this.running = false;
	}

	/**
	 * Only clears the flag and sends no notify. A fetch already under way finishes, and fetchFrame
	 * drops that frame when it sees running false. The loop parks on its next pass.
	 */
	void doPause() {
		log.debug("doPause(" + this.getName() + ")");
		if (!running) {
			return;
		}
		running = false;
	}

	/**
	 * The flag is set before notify, so the woken thread finds running true when it checks again
	 * under the lock and leaves the wait.
	 */
	void doResume() {
		log.debug("doResume(" + this.getName() + ")");
		if (running) {
			return;
		}
		running = true;
		synchronized (pauseLock) {
			pauseLock.notify();
		}
	}

	/**
	 * The interrupt ends a pauseLock wait or the 50 ms sleep in fetchFrame with an
	 * InterruptedException, which breaks the loop. A native call that is under way returns first,
	 * and the loop then stops at the terminated check.
	 */
	void teardown() {
		log.debug("teardown(" + this.getName() + ")");
		running = false;
		terminated = true;
		interrupt();
	}

	@Override
	public void run() {
		while(!Thread.currentThread().isInterrupted()) {
			if (terminated) {
				break; // leave this (and only) loop!
			}
			if (!running) {
				try {
					// running is read again under the lock: a doResume after the check above has
					// either set it already, or its notify, which needs the lock, comes once wait
					// has released it, so the wake-up is not lost.
					synchronized (pauseLock) {
						if (!running) {
							pauseLock.wait();
						}
					}
				} catch(InterruptedException e) {
					// interrupted in the idle state of paused!
					log.info(this.getName() + " interrupted [paused]");
					break;
				}
			}
			try {
				fetchFrame();
			} catch (InterruptedException e) {
				// interrupted in the active state of running!
				log.info(this.getName() + " interrupted [active]");
				break;
			}
		}
	}

	/**
	 * Must return or throw soon, because pause and termination are only checked between calls.
	 */
	protected abstract void fetchFrame() throws InterruptedException;

	/**
	 * Extract frames from the NDK FrameCache
	 */
	public static class ScreenshareFrameFetcher extends FrameFetcherThread {

		public ScreenshareFrameFetcher(Call call, FrameCache cache) {
			super("ScreenshareFrameFetcherThread", call, cache);
			log.debug("new ScreenshareFrameFetcherThread()");
			this.setPriority(Thread.MIN_PRIORITY);
			start();
		}

		@Override
		protected void fetchFrame() throws InterruptedException {
			// The frame is fetched before running is checked, so a frame obtained while a pause
			// was taking effect is discarded.
			Frame frame = Jni.nCallGetShareFrame(cache);
			if (!running) {
				log.info("Screenshare fetcher Thread is [paused]");
				return;
			}
			if (frame == null) {
				log.info("Fetched screenshare frame is [null]");
				// Backs off for 50 ms when no frame is ready so the loop does not spin. An
				// interrupt during the sleep ends the thread.
				Thread.sleep(50);
				return;
			}
			// The consumer is looked up for every frame, so a change of consumer takes effect on
			// the next frame.
			FrameConsumer consumer = call.getVideoControl().getConsumer();
			if (consumer == null) {
				log.info("Fetched screenshare frame but [ScreenshareConsumer] is null");
				return;
			}
			if (!consumer.isStarted()) {
				log.warn("Fetched screenshare frame but [ScreenshareConsumer] is not started");
				return;
			}
			consumer.onFrame(frame);
		}
	}

	/**
	 * Extract frames from the NDK FrameCache
	 */
	public static class VideoFrameFetcher extends FrameFetcherThread {

		public VideoFrameFetcher(Call call, FrameCache cache) {
			super("VideoFrameFetcherThread", call, cache);
			log.debug("new VideoFrameFetcherThread()");
			this.setPriority(Thread.NORM_PRIORITY);
			start();
		}

		@Override
		protected void fetchFrame() throws InterruptedException {
			Frame frame = Jni.nCallGetVideoFrame(cache);
			if (!running) {
				log.info("Video fetcher Thread is [paused]");
				return;
			}
			if (frame == null) {
				log.info("Fetched video frame is [null]");
				Thread.sleep(50);
				return;
			}
			Participant participant;
			if (call.isConference()) {
				// In a conference, pid -1 marks the stream of the first participant (engine id 4096).
				if (frame.pid == -1) {
					participant = call.getQualityMonitor().getFirstParticipant();
				} else {
					participant = call.getQualityMonitor().getParticipant(frame.pid);
				}
			} else {
				participant = call.getParticipant();  // PEERS call
			}
			if (participant == null) {
				log.warn("Fetched video frame but [Participant " + frame.id + "] is null");
				return;
			}
			ParticipantConsumer consumer = participant.getVideoConsumer();
			if (consumer == null) {
				if (log.isInfoEnabled()) {
					log.info("Fetched video frame but [VideoConsumer of participant " + frame.id + "] is null");
				}
				return;
			}
			// This is the only rejection path that also removes the frame from the cache by its
			// id. The other paths just return.
			if (!participant.isSendingVideo()) {
				log.warn("Fetched video frame but [Participant " + frame.id + "] is not sending video -> dropping frame");
				cache.remove(frame.id);
				return;
			}
			if (!consumer.isStarted()) {
				log.warn("Fetched video frame but [" + VideoFrameFetcher.class.getName() + "@" + Integer.toHexString(hashCode()) + " of participant " + frame.id + "] is not started");
				return;
			}
			consumer.onFrame(frame);
		}
	}
}
