package net.midanex.sdk;

import android.graphics.Bitmap;

import androidx.annotation.Keep;

/**
 * One decoded picture from the engine. Frames live in a FrameCache, keyed by id, and are reused:
 * the engine fills the bitmap in place, so a consumer must draw it before the next fetch.
 */
@Keep
public class Frame {
    /**
     * The cache key: the participant id, or -1 for the engine's first-participant stream (4096).
     */
    public final int id;
    /**
     * The participant the picture belongs to; -1 for the first-participant stream.
     */
    public int pid;
    /**
     * Never null. Recycled when the frame leaves its cache.
     */
    public Bitmap bitmap;

    private Frame(int id, Bitmap bitmap) {
        this.id = id;
        this.pid = id;
        this.bitmap = bitmap;
    }

    @Keep
    public static Frame create(int key, int width, int height) {
        return new Frame(key, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    /**
     * Replaces the bitmap with one of the new size; the old one is recycled.
     */
    public void resizeBitmap(int width, int height) {
        Bitmap old = bitmap;
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        old.recycle();
    }

    @Override
    public String toString() {
        return "Frame{id=" + id + ", pid=" + pid + ", size=" + bitmap.getWidth() + "x" + bitmap.getHeight() + '}';
    }
}
