package com.lanmezo.universal.media;

/**
 * Pairs a saved media file with its metadata. Only this package can create one.
 */
public class MediaSavedEvent {

  MediaSavedEvent(MediaFile media, Metadata metadata) {
    this.media = media;
    this.metadata = metadata;
  }

  public MediaFile getMedia() {
    return media;
  }

  public Metadata getMetadata() {
    return metadata;
  }

  private final MediaFile media;
  private final Metadata metadata;
}
