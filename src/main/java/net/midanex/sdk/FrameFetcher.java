/*
 * Owns two background fetchers, one for video frames and one for screenshare frames, each filling
 * its own FrameCache for the same Call. Start and stop calls resume or pause a fetcher, and
 * teardown ends both fetchers and both caches for good.
 */
package net.midanex.sdk;

import net.midanex.sdk.camera.LeveledLogger;

@SuppressWarnings({"WeakerAccess"})
public final class FrameFetcher {

    private static final LeveledLogger LOG = LeveledLogger.forCategory(LeveledLogger.LogCategory.FRAME_FETCHER);

    // Volatile so that a teardown on one thread is seen by start and stop calls on another thread;
    // it is never cleared.
    private volatile boolean tornDown;
    // Built with 5, while the share cache is built with 1. ParticipantManager removes entries from
    // this cache by participant id.
    final FrameCache videoCache = new FrameCache(5);
    final FrameCache shareCache = new FrameCache(1);
    private final FrameFetcherThread.VideoFrameFetcher videoFetcher;
    private final FrameFetcherThread.ScreenshareFrameFetcher shareFetcher;

    FrameFetcher(Call call) {
        this.videoFetcher = new FrameFetcherThread.VideoFrameFetcher(call, videoCache);
        this.shareFetcher = new FrameFetcherThread.ScreenshareFrameFetcher(call, shareCache);
    }

    private boolean checkNotTornDown() {
        if (tornDown) {
            LOG.info("FrameFetcher must not be [teardown]");
            return false;
        }
        return true;
    }

    void startShareFetch() {
        if (!checkNotTornDown()) return;
        shareFetcher.doResume();
    }

    void startVideoFetch() {
        if (!checkNotTornDown()) return;
        videoFetcher.doResume();
    }

    void stopShareFetch() {
        if (!checkNotTornDown()) return;
        shareFetcher.doPause();
    }

    void stopVideoFetch() {
        if (!checkNotTornDown()) return;
        videoFetcher.doPause();
    }

    void teardown() {
        // The flag is set first so that later start and stop calls are refused. The fetchers,
        // which were given the caches, are torn down before the caches are.
        tornDown = true;
        videoFetcher.teardown();
        shareFetcher.teardown();
        videoCache.teardown();
        shareCache.teardown();
    }
}
