/*
 * Moves locally saved media into the shared public Pictures directory when a save event arrives on
 * the event bus. onMediaSavedEvent skips media not stored locally and skips everything when the
 * export feature is off. It then passes a task to runWithPermissions, which needs the storage
 * permissions both declared in the manifest and granted, asking through PermissionsActivity if
 * they are not granted. The task runs on an AsyncTask thread, where exportItem picks a destination
 * from the metadata path name or from the folder set in resources or derived from the app name.
 * exportItem moves the image and either moves or deletes the metadata file. The result is posted
 * as a MediaExportedEvent and can be handed to the media scanner.
 */
package com.lanmezo.universal.media;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.lanmezo.universal.ReportStrings;
import com.lanmezo.universal.UniversalBoolIds;
import com.lanmezo.universal.permission.PermissionsActivity;
import com.lanmezo.universal.util.UniversalFeature;

import java.io.File;
import java.io.IOException;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.camera.Checks;
import net.midanex.sdk.camera.LeveledLogger;
import net.midanex.sdk.eventbus.Subscribe;

public final class MediaExporter {

    /**
     * Permissions checked and requested together. READ_EXTERNAL_STORAGE is only added on API 16
     * (Jelly Bean) and above; older devices check the write permission alone.
     */
    private static final String[] storagePermissions;
    private static final LeveledLogger log = LeveledLogger.getLogger("MediaExporter");

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            storagePermissions = new String[]{permission.WRITE_EXTERNAL_STORAGE, permission.READ_EXTERNAL_STORAGE};
        } else {
            storagePermissions = new String[]{permission.WRITE_EXTERNAL_STORAGE};
        }
    }


    /**
     * Only the application context is stored (see the constructor), so this static reference does
     * not hold on to an Activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile MediaExporter instance;

    private final Context context;
    private File exportDirectory;

    private MediaExporter(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /**
     * Wraps a unit of work that runInBackground hands to AsyncTask's shared serial executor, so
     * file moves happen off the calling thread.
     */
    private abstract static class BackgroundTask {

        abstract void execute();

        private void runInBackground() {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    BackgroundTask.this.execute();
                }
            });
        }
    }

    private File getExportDirectory() {
        // A directory already stored in the field is returned as is; otherwise the directory is
        // worked out again from resources on each call.
        File result = exportDirectory;
        if (result != null) {
            return exportDirectory;
        }
        // The resource string names the folder. When it is empty, the app name is used instead,
        // with each run of characters other than word characters, dots and spaces replaced by one
        // underscore: "My App: Pro!" becomes "My App_ Pro_".
        String folderName = context.getString(ReportStrings.universal_feature_media_export_directory);
        if (!TextUtils.isEmpty(folderName)) {
            return getPicturesSubdirectory(folderName);
        }
        return getPicturesSubdirectory(Checks.getAppName(context).replaceAll("[^\\w. ]+", "_"));
    }

    @Subscribe
    public final void onMediaSavedEvent(final MediaSavedEvent event) {
        final Metadata metadata = event.getMetadata();
        // Media saved to any storage kind other than LOCAL is left where it is.
        if (metadata.getStorage() != Metadata.Storage.LOCAL) {
            return;
        }
        if (!UniversalFeature.MEDIA_EXPORT.isEnabled(context)) {
            return;
        }
        // The resource flags are read inside the task, on the background thread, each time an
        // export runs.
        runWithPermissions(new BackgroundTask() {
            @Override
            void execute() {
                boolean exportMeta = context.getResources().getBoolean(UniversalBoolIds.universal_feature_media_export_meta);
                boolean exportScan = context.getResources().getBoolean(UniversalBoolIds.universal_feature_media_export_scan);
                MediaItem item = event.getMedia();
                MediaItem exportedItem;
                try {
                    // If exportItem throws, no event is posted and no scan runs; the exception is
                    // only logged.
                    exportedItem = exportItem(item, metadata, exportMeta);
                    Rtcc.instance().bus().post(new MediaExportedEvent(exportedItem, metadata));
                    if (exportScan) {
                        // Only the image path is scanned; the metadata file is not.
                        scanFiles(exportedItem.getImage().getAbsolutePath());
                    }
                } catch (IOException e) {
                    log.error(e);
                }
            }
        });
    }

    /**
     * Double-checked lazy initialisation. The volatile field lets threads that skip the lock see a
     * fully built instance.
     */
    public static MediaExporter getInstance(Context context) {
        if (instance == null) {
            synchronized (MediaExporter.class) {
                if (instance == null) {
                    instance = new MediaExporter(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Builds a path under the public Pictures directory; nothing is created on disk here.
     */
    private static File getPicturesSubdirectory(String folder) {
        File picturesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return new File(picturesDirectory, folder);
    }

    /**
     * Two destination modes. A non-empty metadata.pathName names the target file, without
     * extension, relative to Pictures: "Reports/shot1" with a PNG gives
     * Pictures/Reports/shot1.png. Otherwise the original file names are kept inside
     * getExportDirectory().
     */
    private MediaItem exportItem(MediaItem item, Metadata metadata, boolean exportMeta) throws IOException {
        final boolean hasPathName = metadata != null && !TextUtils.isEmpty(metadata.pathName);
        if (hasPathName) {
            File destFile = getPicturesSubdirectory(metadata.pathName);
            // The last path segment becomes the base name and its parent the target folder. The
            // mkdirs result is not checked; if the folder is still missing, the copy throws an
            // IOException.
            File destFolder = destFile.getParentFile();
            destFolder.mkdirs();
            String extension;
            switch (metadata.getExtension()) {
                case PNG:
                    extension = ".png";
                    break;
                case JPG:
                    extension = ".jpg";
                    break;
                // Other extensions get no suffix, so the image carries only the base name.
                default:
                    extension = "";
            }
            String imageName = destFile.getName() + extension;
            log.debug("Exporting image [%s] -> [%s][%s]", item.getImage().getAbsolutePath(), destFolder.getAbsolutePath(), imageName);
            File exportedFile = item.moveImageTo(destFolder, imageName);
            File finalMetadata;
            if (exportMeta) {
                // The metadata file takes the image's base name plus ".meta", so shot1.meta sits
                // beside shot1.png.
                String metaName = destFile.getName() + ".meta";
                log.debug("Exporting metadata [%s] -> [%s][%s]", item.getMetadata().getAbsolutePath(), destFolder.getAbsolutePath(), metaName);
                finalMetadata = item.moveMetadataTo(destFolder, metaName);
            } else {
                // With metadata export off, the original metadata file is deleted, and the
                // returned item still refers to that path.
                finalMetadata = item.getMetadata();
                finalMetadata.delete();
            }
            return new MediaItem(exportedFile, finalMetadata);
        }
        File destFolder = getExportDirectory();
        destFolder.mkdirs();
        log.debug("Exporting image [%s] -> [dir] [%s]", item.getImage().getAbsolutePath(), destFolder.getAbsolutePath());
        File exportedFile = item.moveImageToDirectory(destFolder);
        File finalMetadata;
        if (exportMeta) {
            log.debug("Exporting metadata [%s] -> [dir] [%s]", item.getMetadata().getAbsolutePath(), destFolder.getAbsolutePath());
            finalMetadata = item.moveMetadataToDirectory(destFolder);
        } else {
            finalMetadata = item.getMetadata();
            finalMetadata.delete();
        }
        return new MediaItem(exportedFile, finalMetadata);
    }

    /**
     * Looks for the permission among those requested by this package. A permission missing from
     * the manifest cannot be granted at runtime, so the method logs it and returns false.
     */
    private boolean hasPermissionInManifest(String permission) {
        PackageManager pm = context.getPackageManager();
        try {
            final PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions = packageInfo.requestedPermissions;
            if (permissions != null) {
                for (String p : permissions) {
                    if (permission.equals(p)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            log.error(e);
        }
        log.error("Missing requested permission in AndroidManifest.xml: " + permission);
        return false;
    }

    /**
     * Every storage permission must be declared, or the task is dropped without a prompt. If all
     * are granted, the task runs at once; otherwise it runs only from onGranted after the user
     * agrees.
     */
    private void runWithPermissions(final BackgroundTask task) {
        for (String permission : storagePermissions) {
            if (!hasPermissionInManifest(permission)) {
                return;
            }
        }
        if (hasAllPermissions(context, storagePermissions)) {
            task.runInBackground();
        } else {
            // new Handler() binds the callback to the current thread, which must have a Looper.
            PermissionsActivity.request(context, new PermissionsActivity.PermissionCallback(new Handler()) {
                @Override
                protected void onDenied(boolean never) {
                    Toast.makeText(context, ReportStrings.universal_media_export_permission_required, Toast.LENGTH_SHORT).show();
                }

                @Override
                protected void onGranted() {
                    task.runInBackground();
                }
            }, storagePermissions);
        }
    }

    private void scanFiles(String... paths) {
        // Null MIME types let the scanner infer each file's type; completion is only logged.
        MediaScannerConnection.scanFile(context, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                log.debug("onScanCompleted() called with: path = [" + path + "], uri = [" + uri + "]");
            }
        });
    }

    /**
     * Returns false at the first permission not granted; an empty list returns true.
     */
    private static boolean hasAllPermissions(Context context, String... permissions) {
        for (String p : permissions) {
            int result = ContextCompat.checkSelfPermission(context, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
