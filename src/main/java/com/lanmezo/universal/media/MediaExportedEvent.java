/*
 * Carries an exported media item and its metadata. MediaExporter builds it after moving the files
 * and posts it on the SDK event bus.
 */
package com.lanmezo.universal.media;

@SuppressWarnings("WeakerAccess")
public class MediaExportedEvent {

    private final MediaItem media;
    private final Metadata metadata;

    MediaExportedEvent(MediaItem media, Metadata metadata) {
        this.media = media;
        this.metadata = metadata;
    }

    /**
     * The exported files, at their public location.
     */
    public MediaItem getMedia() {
        return media;
    }

    public Metadata getMetadata() {
        return metadata;
    }
}
