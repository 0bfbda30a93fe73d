/*
 * Moshi model of the picture-saving settings: where a picture is stored and in which file format.
 */
package com.lanmezo.universal.internal.model;

import com.squareup.moshi.Json;

/**
 * Picture-saving block of the attendee-reference document (see ResponseParser).
 */
public class SavePictureData {

    public enum Media {
        @Json(name = "local")
        LOCAL,
        @Json(name = "cloud")
        CLOUD
    }

    /**
     * Lowercase file extensions map to these constants the same way.
     */
    public enum Type {
        @Json(name = "png")
        PNG,
        @Json(name = "jpg")
        JPG
    }

    public Media media;
    public Type type;
}
