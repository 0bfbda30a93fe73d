/*
 * Result object pairing a success flag with an id, mapped to JSON as "success" and "id".
 */
package com.lanmezo.universal.ar;

import androidx.annotation.Keep;

import com.squareup.moshi.Json;

@Keep
public final class ArSaved {

    @Json(name = "success")
    private final boolean saved;

    @Json(name = "id")
    private final String id;

    private ArSaved(boolean saved, String id) {
        this.saved = saved;
        this.id = id;
    }

    /**
     * A failure carries a null id.
     */
    public static ArSaved failure() {
        return new ArSaved(false, null);
    }

    public static ArSaved success(String id) {
        return new ArSaved(true, id);
    }

}
