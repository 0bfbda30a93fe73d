package net.midanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The engine fills frames that it takes from a FrameCache, so frames and bitmaps are reused and
 * every frame leaving the cache has its bitmap recycled.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameCacheTest {

    @Test
    public void reusesFramesPerIdAndResizesInPlace() {
        FrameCache cache = new FrameCache(2);
        Frame first = cache.acquire(4096, 4, 2);
        // The engine's first-participant stream is keyed -1.
        assertEquals(-1, first.id);
        Bitmap bitmap = first.bitmap;
        assertSame(first, cache.acquire(4096, 4, 2));
        assertSame(bitmap, first.bitmap);

        assertSame(first, cache.acquire(4096, 8, 6));
        assertEquals(8, first.bitmap.getWidth());
        assertEquals(6, first.bitmap.getHeight());
        assertTrue(bitmap.isRecycled());
        assertSame(first, cache.lastFrame());
    }

    @Test
    public void recyclesEvictedAndTornDownFrames() {
        FrameCache cache = new FrameCache(2);
        Frame a = cache.acquire(1, 2, 2);
        Frame b = cache.acquire(2, 2, 2);
        Frame c = cache.acquire(3, 2, 2);
        assertTrue(a.bitmap.isRecycled());
        assertNull(cache.get(1));
        assertFalse(b.bitmap.isRecycled());

        cache.teardown();
        assertTrue(b.bitmap.isRecycled());
        assertTrue(c.bitmap.isRecycled());
        assertNull(cache.lastFrame());
    }
}
