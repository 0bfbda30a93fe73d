package net.midanex.sdk;

import android.util.LruCache;

import androidx.annotation.Keep;

import net.midanex.sdk.camera.LeveledLogger;

/**
 * Holds reusable frames keyed by id. Without sizeOf overridden, maxSize counts frames, not bytes.
 */
@Keep
public class FrameCache extends LruCache<Integer, Frame> {
  private final static LeveledLogger log = LeveledLogger.forCategory(LeveledLogger.LogCategory.CACHE);
  private Integer lastKey;

  public FrameCache(int maxSize) {
    super(maxSize);
  }

  /**
   * Called from native code. Returns the cached frame for the given id, creating it or resizing its bitmap when needed.
   * Synchronized so that a resize does not race with other cache operations.
   *
   * @param id     frame id; id 4096 is cached under key -1
   * @param width  desired frame width
   * @param height desired frame height
   * @return the requested Frame, whose bitmap may still hold content from earlier use
   */
  @Keep
  public synchronized Frame acquire(int id, int width, int height) {
    // lastKey is recorded even for a new frame, so lastFrame follows the most recent acquire.
    Integer key = id == 4096 ? -1 : id;
    lastKey = key;
    Frame frame = get(key);
    if (frame == null) {
      frame = Frame.create(key, width, height);
      log.debug(frame + " created");
      put(key, frame);
    } else {
      if (frame.bitmap.getWidth() != width || frame.bitmap.getHeight() != height) {
        frame.resizeBitmap(width, height);
        log.debug(frame + " resized");
      }
    }
    return frame;
  }

  /**
   * Null before any acquire, after teardown, or once the last frame has been evicted.
   */
  public Frame lastFrame() {
    Integer lastKey = this.lastKey;
    return lastKey != null ? get(lastKey) : null;
  }

  /**
   * Every removed frame has its bitmap recycled, so frames handed out earlier must not be drawn
   * afterwards.
   */
  synchronized void teardown() {
    log.debug("teardown()");
    evictAll();
    lastKey = null;
    log.debug(dump());
  }

  private synchronized String dump() {
    return toString() + " size: " + size();
  }

  /**
   * Runs on eviction, removal and replacement alike.
   */
  @Override
  protected void entryRemoved(boolean evicted, Integer key, Frame oldValue, Frame newValue) {
    super.entryRemoved(evicted, key, oldValue, newValue);
    if (newValue != null) {
      if (log.isDebugEnabled()) {
        log.debug("%s replaced by %s", String.valueOf(oldValue), String.valueOf(newValue));
      }
    } else {
      if (log.isDebugEnabled()) {
        log.debug("%s removed", String.valueOf(oldValue));
      }
    }
    // The old bitmap is recycled even when a new frame replaces it under the same key.
    oldValue.bitmap.recycle();
  }
}
