/*
 * Provides one shared Moshi instance, with the API adapter factory and the enum name factory
 * registered, for converting classes such as Metadata to and from JSON strings.
 */
package com.lanmezo.universal.call;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import com.lanmezo.universal.api.ApiJsonAdapters;
import com.lanmezo.universal.api.EnumJsonName;

public final class JsonHelper {

    private static final Moshi MAPPER = createMapper();

    private static Moshi createMapper() {
        Moshi.Builder builder = new Moshi.Builder();
        builder.add(
                ApiJsonAdapters.FACTORY);
        builder.add(EnumJsonName.FACTORY);
        return builder.build();
    }

    public static <T> JsonAdapter<T> adapterFor(Class<T> tClass) {
        return MAPPER.adapter(tClass);
    }

    /**
     * Any exception while parsing is printed and turned into null, whereas toJson lets its
     * exceptions propagate.
     */
    public static <T> T fromJson(Class<T> tClass, String json) {
        try {
            return MAPPER.adapter(tClass).fromJson(json);
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static <T> String toJson(Class<T> tClass, T instance) {
        return MAPPER.adapter(tClass).toJson(instance);
    }
}
