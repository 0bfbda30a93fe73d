/*
 * Lays out picture storage under the app's internal files directory, in a universal/pictures tree
 * with uploads, failures, locals and exports subfolders, and names the files kept there. Each
 * saved picture is a pair in one folder: an image named by its metadata timestamp with a .png or
 * .jpg extension, and a .meta file with the same base name. Cloud-bound pairs go to uploads, and
 * any image found there counts as a pending upload. Other pairs go to exports or locals, depending
 * on a feature flag.
 */
package com.lanmezo.universal.media;

import android.content.Context;
import android.graphics.Bitmap;

import com.lanmezo.universal.util.UniversalFeature;

import java.io.File;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class MediaFiles {

    /**
     * Matching is case-insensitive through a fixed locale, so "A.JPG" passes, while ".jpeg" files
     * and .meta files do not.
     */
    private static final FilenameFilter MEDIA_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            filename = filename.toLowerCase(Locale.US);
            return filename.endsWith(".png") || filename.endsWith(".jpg");
        }
    };

    /**
     * mkdirs returns false both when it fails and when the folder already exists, so its result is
     * ignored and the File is returned either way.
     */
    private static File ensureDir(Context ctx, String path) {
        File dir = new File(ctx.getFilesDir(), path);
        // noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir;
    }

    static File uploadsDir(Context ctx) {
        return ensureDir(ctx, "universal/pictures/uploads/");
    }

    static File failuresDir(Context ctx) {
        return ensureDir(ctx, "universal/pictures/failures/");
    }

    static File localsDir(Context ctx) {
        return ensureDir(ctx, "universal/pictures/locals/");
    }

    static File exportsDir(Context ctx) {
        return ensureDir(ctx, "universal/pictures/exports/");
    }

    static boolean hasPendingUploads(Context ctx) {
        return hasMedia(uploadsDir(ctx));
    }

    static File picturesDir(Context ctx) {
        return ensureDir(ctx, "universal/pictures/");
    }

    /**
     * A null listing, as for a missing folder, counts as no media.
     */
    private static boolean hasMedia(File dir) {
        File[] files = dir.listFiles(MEDIA_FILTER);
        return files != null && files.length > 0;
    }

    /**
     * Any extension other than JPG falls through to .png; for example, timestamp 1500 with JPG
     * gives 1500.jpg in the folder chosen by directoryFor.
     */
    static File mediaFile(Context ctx, Metadata meta) {
        File dir = directoryFor(ctx, meta);
        String name = String.valueOf(meta.timestamp);
        switch (meta.getExtension()) {
            case JPG:
                name += ".jpg";
                break;
            default:
                name += ".png";
                break;
        }
        return new File(dir, name);
    }

    static File metaFile(Context ctx, Metadata meta) {
        File dir = directoryFor(ctx, meta);
        return new File(dir, String.valueOf(meta.timestamp) + ".meta");
    }

    static List<MediaItem> listPairs(File dir) {
        File[] files = dir.listFiles(MEDIA_FILTER);
        if (files == null || files.length == 0) {
            return Collections.emptyList();
        }
        List<MediaItem> items = new ArrayList<>(files.length);
        for (File file : files) {
            // The .meta sibling is derived from the image name only and is not checked for
            // existence.
            File meta = new File(dir, metaName(file));
            items.add(new MediaItem(file, meta));
        }
        return items;
    }

    private static File directoryFor(Context ctx, Metadata meta) {
        switch (meta.getStorage()) {
            case CLOUD:
                return uploadsDir(ctx);
            default:
                boolean canExport = UniversalFeature.MEDIA_EXPORT.isEnabled(ctx);
                return canExport ? exportsDir(ctx) : localsDir(ctx);
        }
    }

    /**
     * Deletes depth-first and stops at the first child that cannot be deleted, returning false
     * with earlier siblings already gone.
     */
    static boolean deleteRecursive(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                if (!deleteRecursive(child)) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    private static String metaName(File file) {
        String filename = file.getName();
        int index = filename.lastIndexOf('.');
        // index > 0 keeps a name whose only dot is its first character whole, so ".png" maps to
        // ".png.meta" while "1500.jpg" maps to "1500.meta".
        if (index > 0) {
            return filename.substring(0, index) + ".meta";
        }
        return filename + ".meta";
    }

    static void writeBitmap(Bitmap bitmap, Metadata meta, OutputStream os) {
        Bitmap.CompressFormat format;
        switch (meta.getExtension()) {
            case JPG:
                format = Bitmap.CompressFormat.JPEG;
                break;
            default:
                format = Bitmap.CompressFormat.PNG;
        }
        bitmap.compress(format, 100, os);
    }
}
