/*
 * Writes a captured bitmap and its metadata JSON to a file pair off the main thread, then
 * announces the saved pair on the SDK bus. The image is written first, and the metadata only if
 * that succeeded; either failure logs the error and yields no event. Paths come from MediaFiles,
 * so the storage type and extension in the metadata pick the folder and the file name.
 */
package com.lanmezo.universal.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.lanmezo.universal.UniversalSdk;

import java.io.File;

import okio.BufferedSink;
import okio.Okio;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.camera.Checks;
import net.midanex.sdk.camera.LeveledLogger;

public class SaveMediaTask extends AsyncTask<Void, Void, MediaItem> {

    private static final LeveledLogger LOG = LeveledLogger.getLogger("SaveMediaTask");

    @SuppressLint("StaticFieldLeak")
    private final Context context;

    protected final Bitmap bitmap;
    protected final Metadata metadata;

    public SaveMediaTask(Context context, Bitmap bitmap, Metadata metadata) {
        this.context = context;
        this.bitmap = bitmap;
        this.metadata = metadata;
    }

    private File writeMetadata() {
        File file = MediaFiles.metaFile(context, metadata);
        LOG.debug("writeMetadata(%s)", file.getAbsolutePath());
        BufferedSink sink = null;
        try {
            // Closing inside the try lets a failed flush count as a failure; the finally closes
            // again quietly for paths that threw before that.
            sink = Okio.buffer(Okio.sink(file));
            sink.writeUtf8(metadata.toJson());
            sink.close();
            return file;
        } catch (Exception e) {
            UniversalSdk.getLogger().error(e);
        } finally {
            Checks.closeQuietly(sink);
        }
        return null;
    }

    @Override
    protected MediaItem doInBackground(Void... params) {
        final File image = writeBitmap();
        if (image == null) {
            return null;
        }
        final File meta = writeMetadata();
        // A metadata failure leaves the image file that was already written in place.
        if (meta == null) {
            return null;
        }
        return new MediaItem(image, meta);
    }

    @Override
    protected void onPostExecute(MediaItem pair) {
        super.onPostExecute(pair);
        if (pair != null) {
            Rtcc.instance().bus().post(new MediaSavedEvent(pair, metadata));
        }
    }

    private File writeBitmap() {
        File file = MediaFiles.mediaFile(context, metadata);
        LOG.debug("writeBitmap(%s)", file.getAbsolutePath());
        BufferedSink sink = null;
        try {
            sink = Okio.buffer(Okio.sink(file));
            MediaFiles.writeBitmap(bitmap, metadata, sink.outputStream());
            // As for the metadata, a failure on close returns null instead of the file.
            sink.close();
            return file;
        } catch (Exception e) {
            UniversalSdk.getLogger().error(e);
        } finally {
            Checks.closeQuietly(sink);
        }
        return null;
    }

}
