package com.lanmezo.universal.media;

/**
 * Posted on the Rtcc bus once MediaExporter has exported an item.
 */
@SuppressWarnings("WeakerAccess")
public class MediaExportedEvent {

    MediaExportedEvent(MediaItem media, Metadata metadata) {

    }
}
