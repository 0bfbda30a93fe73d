/*
 * Carries a saved media item together with its Metadata; only code in the media package can create
 * one.
 */
package com.lanmezo.universal.media;

public class MediaSavedEvent {

  MediaSavedEvent(MediaItem media, Metadata metadata) {
    this.media = media;
    this.metadata = metadata;
  }

  public MediaItem getMedia() {
    return media;
  }

  public Metadata getMetadata() {
    return metadata;
  }

  private final MediaItem media;
  private final Metadata metadata;
}
