/*
 * Pairs an image file with its metadata file so they can be moved, copied or deleted together. The
 * image length is captured at construction and stays at that value after the file is moved or
 * deleted. The move methods copy through Okio and then delete the source, while moveToDirectory
 * renames both files instead. Equality and hash code depend only on the two file paths.
 */
package com.lanmezo.universal.media;

import com.lanmezo.universal.util.ActivityUtils;

import net.midanex.sdk.camera.Checks;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public final class MediaItem {

    private final File image;
    private final File metadata;
    private final long length;

    public MediaItem(File image, File metadata) {
        this.image = image;
        this.metadata = metadata;
        length = image.length();
    }

    public boolean deleteAll() {
        // Short-circuits: the metadata is deleted only when deleting the image succeeded.
        return deleteImage() && deleteMetadata();
    }

    public boolean deleteImage() {
        return image.delete();
    }

    public boolean deleteMetadata() {
        return metadata.delete();
    }

    /**
     * Copy, then delete. If the copy throws, the source is kept; the result of the delete is
     * ignored.
     */
    public File moveMetadataTo(File directory, String newName) throws IOException {
        File result = copyMetadataTo(directory, newName);
        getMetadata().delete();
        return result;
    }

    public long getLength() {
        return length;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MediaItem media = (MediaItem) o;

        if (!image.equals(media.image)) return false;
        return metadata.equals(media.metadata);

    }

    public File getMetadata() {
        return metadata;
    }

    @Override
    public int hashCode() {
        int result = image.hashCode();
        result = 31 * result + metadata.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Media{" +
                "image=" + image +
                ", metadata=" + metadata +
                ", lengthInBytes=" + ActivityUtils.formatSize(length) +
                '}';
    }

    public File moveImageToDirectory(File directory) throws IOException {
        return moveImageTo(directory, getImage().getName());
    }

    public File moveMetadataToDirectory(File directory) throws IOException {
        return moveMetadataTo(directory, getMetadata().getName());
    }

    public boolean moveToDirectory(File directory) {
        // Both renames are attempted even if the first fails, and true means both moved.
        // File.renameTo can fail across file systems, in which case nothing is copied.
        final boolean movedImage = image.renameTo(new File(directory, image.getName()));
        final boolean movedMetadata = metadata.renameTo(new File(directory, metadata.getName()));
        return movedImage && movedMetadata;
    }

    public File moveImageTo(File directory, String newName) throws IOException {
        // The directory is created by copyImageTo. The source image is deleted only after the copy
        // returns without throwing.
        File result = copyImageTo(directory, newName);
        getImage().delete();
        return result;
    }

    public File copyImageTo(File directory, String newName) throws IOException {
        directory.mkdirs();
        File imageFile = getImage();
        File result = new File(directory, newName);
        copyFile(imageFile, result);
        return result;
    }

    public File copyMetadataTo(File directory, String newName) throws IOException {
        directory.mkdirs();
        File metadataFile = getMetadata();
        File result = new File(directory, newName);
        copyFile(metadataFile, result);
        return result;
    }

    public File getImage() {
        return image;
    }

    /**
     * The sink is closed after the copy, so a failure to write its last buffered bytes throws.
     * Both streams are also closed in finally, sink first, when the copy throws.
     */
    private static void copyFile(File src, File dst) throws IOException {
        BufferedSource source = null;
        BufferedSink sink = null;
        try {
            source = Okio.buffer(Okio.source(src));
            sink = Okio.buffer(Okio.sink(dst));
            sink.writeAll(source);
            sink.close();
        } finally {
            Checks.closeQuietly(sink);
            Checks.closeQuietly(source);
        }
    }
}
