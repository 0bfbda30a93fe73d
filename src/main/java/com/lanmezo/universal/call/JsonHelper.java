package com.lanmezo.universal.call;

import c.b.a.h;
import c.b.a.u;

import com.lanmezo.universal.api.ApiJsonAdapters;
import com.lanmezo.universal.api.EnumJsonName;

public final class JsonHelper {

    /**
     * One mapper, built once when the class loads, with the API adapters and the enum-name factory
     * registered.
     */
    private static final u MAPPER = createMapper();

    private static u createMapper() {
        u.a_2 builder = new u.a_2();
        builder.a(
                ApiJsonAdapters.FACTORY);
        builder.a(EnumJsonName.FACTORY);
        return builder.a();
    }

    public static <T> h<T> adapterFor(Class<T> tClass) {
        return MAPPER.a(tClass);
    }

    /**
     * Any parse failure is printed and turned into null, so callers must check the result.
     */
    public static <T> T fromJson(Class<T> tClass, String json) {
        try {
            return MAPPER.a(tClass).a(json);
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unlike fromJson, nothing is caught here, so serialization errors reach the caller.
     */
    public static <T> String toJson(Class<T> tClass, T instance) {
        return MAPPER.a(tClass).a(instance);
    }
}
