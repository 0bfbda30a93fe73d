package com.lanmezo.universal.media;

import android.content.Context;
import android.os.AsyncTask;

import com.lanmezo.universal.util.UniversalFeature;

import java.io.File;
import java.util.List;

import net.midanex.sdk.Rtcc;

/**
 * MediaManager is used to manage media stored on the device
 */
public class MediaManager {

    private final Context appContext;

    /**
     * Keeps only the application context. The exporter is registered only if the export flag is on
     * at construction time.
     */
    public MediaManager(Context context) {
        this.appContext = context.getApplicationContext();
        if (UniversalFeature.MEDIA_EXPORT.isEnabled(context)) {
            Rtcc.instance().bus().register(MediaExporter.getInstance(context));
        }
    }

    /**
     * Initiate upload of pending images.
     * This method is safe to be called multiple times
     * (it has no effect when no images are pending uploads).
     */
    public void uploadPending() {
        // The directory check runs on AsyncTask's serial executor, not on the caller's thread.
        AsyncTask.execute(new Runnable() {

            @Override
            public void run() {
                if (MediaFiles.hasPendingUploads(appContext)) {
                    UploaderService.start(appContext);
                }
            }
        });
    }

    /**
     * Runs on the caller's thread and creates the uploads directory if it is missing.
     */
    public List<MediaItem> listItems() {
        final File dir = MediaFiles.uploadsDir(appContext);
        return MediaFiles.listPairs(dir);
    }

    /**
     * Clear all pictures captured and stored on device<br>
     * <b>WARNING! this method will delete files from local storage</b>
     */
    public void clearMedia() {
        // Deletes the whole pictures tree, including pending uploads. It returns before deletion
        // finishes, and the result is ignored.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaFiles.deleteRecursive(MediaFiles.picturesDir(appContext));
            }
        }).start();
    }

}
