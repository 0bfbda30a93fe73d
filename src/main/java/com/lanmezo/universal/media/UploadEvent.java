package com.lanmezo.universal.media;

/**
 * Carries the upload status of one media/metadata pair; the possible statuses are listed below.
 */
public class UploadEvent {

    /**
     * Upload status of current file
     */
    public enum UploadStatus {
        /** Currently uploading */
        UPLOADING,
        /** Upload was cancelled */
        CANCELLED,
        /** Current file was uploaded successfully */
        SUCCESS,
        /** Current file failed to upload */
        FAILURE,
        /** Upload was rescheduled */
        RESCHEDULED
    }

    private final MediaItem media;
    private final Metadata metadata;
    private final UploadStatus status;

    UploadEvent(MediaItem pair, Metadata metadata, UploadStatus status) {
        this.media = pair;
        this.metadata = metadata;
        this.status = status;
    }

    public MediaItem getMedia() {
        return media;
    }

    /**
     * Null when the metadata could not be read.
     */
    public Metadata getMetadata() {
        return metadata;
    }

    public UploadStatus getStatus() {
        return status;
    }
}
