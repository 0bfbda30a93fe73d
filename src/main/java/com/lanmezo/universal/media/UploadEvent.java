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

    UploadEvent(MediaItem pair, Metadata metadata, UploadStatus status) {

    }
}
