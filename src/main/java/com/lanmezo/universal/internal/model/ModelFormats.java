package com.lanmezo.universal.internal.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Formats of the values sent over the data channel.
 */
public final class ModelFormats {

    /**
     * ISO 8601 with the device's offset, e.g. "2019-05-02T10:11:12+0200" (LOCATION timestamps).
     */
    public static final DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    private ModelFormats() {
    }
}
