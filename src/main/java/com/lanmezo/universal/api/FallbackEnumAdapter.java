/*
 * Decodes an enum from its @Json or Java constant names and substitutes one fixed fallback
 * constant for any unrecognised value. EnumJsonName's factory creates it from the annotation's
 * name.
 */
package com.lanmezo.universal.api;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;

final class FallbackEnumAdapter<T extends Enum<T>> extends JsonAdapter<T> {
    private final Class<T> enumType;
    private final T fallbackValue;
    private final String[] names;
    private final T[] constants;
    private final JsonReader.Options options;

    FallbackEnumAdapter(Class<T> enumType, String fallback) {
        // Enum.valueOf throws IllegalArgumentException immediately when the fallback name is not a
        // constant, so a bad name fails when the adapter is built, not while parsing.
        this.fallbackValue = Enum.valueOf(enumType, fallback);
        this.enumType = enumType;
        try {
            constants = enumType.getEnumConstants();
            names = new String[constants.length];
            // Names are stored by ordinal, so toJson can index them with value.ordinal().
            for (int i = 0; i < constants.length; i++) {
                String name = constants[i].name();
                Json annotation = enumType.getField(name).getAnnotation(Json.class);
                names[i] = annotation != null ? annotation.name() : name;
            }
            options = JsonReader.Options.of(names);
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "JsonAdapter(" + enumType.getName() + ")" + ".fallbackEnum(" + fallbackValue + ")";
    }

    @Override
    public T fromJson(JsonReader reader) throws IOException {
        int index = reader.selectString(options);
        if (index != -1) {
            return constants[index];
        }

        // Consumes the unmatched token so the reader moves on to the next value. For example,
        // "blue" for an enum of RED and GREEN yields the fallback.
        reader.skipValue();
        return fallbackValue;
    }

    @Override
    public void toJson(JsonWriter writer, T value) throws IOException {
        // Expects a non-null value. EnumJsonName wraps this adapter in nullSafe, which writes null
        // before this method is reached.
        writer.value(names[value.ordinal()]);
    }
}
