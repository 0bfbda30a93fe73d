package com.lanmezo.universal.ar;

import androidx.annotation.Keep;

import c.b.a.g;

import com.lanmezo.universal.call.JsonHelper;

@Keep
public final class ArPopup {

    public enum Type {

        // See API enumeration
        @g(name = "install")
        INSTALL,
        @g(name = "update")
        UPDATE,
        @g(name = "success")
        SUCCESS,
        @g(name = "cancel")
        CANCEL

    }

    /**
     * With a private constructor these four constants are the only instances, differing only in
     * type.
     */
    public static final ArPopup INSTALL = new ArPopup(ArPopup.Type.INSTALL);
    public static final ArPopup UPDATE = new ArPopup(ArPopup.Type.UPDATE);
    public static final ArPopup SUCCESS = new ArPopup(Type.SUCCESS);
    public static final ArPopup CANCEL = new ArPopup(Type.CANCEL);

    @g(name = "type")
    private final Type type;

    private ArPopup(Type type) {
        this.type = type;
    }

    /**
     * Serialized through JsonHelper using ArPopup.class.
     */
    public String toJson() {
        return JsonHelper.toJson(ArPopup.class, this);
    }

}
