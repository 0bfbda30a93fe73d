/*
 * Wraps one pop-up type as a JSON object under "type". The constructor is private, so only the
 * four shared constants below exist, one per type.
 */
package com.lanmezo.universal.ar;

import androidx.annotation.Keep;

import com.squareup.moshi.Json;

import com.lanmezo.universal.call.JsonHelper;

@Keep
public final class ArPopup {

    public enum Type {

        // See API enumeration
        @Json(name = "install")
        INSTALL,
        @Json(name = "update")
        UPDATE,
        @Json(name = "success")
        SUCCESS,
        @Json(name = "cancel")
        CANCEL

    }

    /**
     * Immutable, so each constant can be reused for every pop-up of its type.
     */
    public static final ArPopup INSTALL = new ArPopup(ArPopup.Type.INSTALL);
    public static final ArPopup UPDATE = new ArPopup(ArPopup.Type.UPDATE);
    public static final ArPopup SUCCESS = new ArPopup(Type.SUCCESS);
    public static final ArPopup CANCEL = new ArPopup(Type.CANCEL);

    @Json(name = "type")
    private final Type type;

    private ArPopup(Type type) {
        this.type = type;
    }

    /**
     * For example, UPDATE yields a "type" field holding "update".
     */
    public String toJson() {
        return JsonHelper.toJson(ArPopup.class, this);
    }

}
