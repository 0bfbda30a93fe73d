/*
 * Decodes an enum by matching the JSON token against each constant's @Json name, or its Java name
 * when there is none, and returns the configured default for anything else instead of throwing.
 * The constructor resolves the names once into an array indexed by ordinal, and JsonReader.Options
 * precompiles them for matching.
 */
package com.lanmezo.universal.api;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;

public final class DefaultEnumAdapter<T extends Enum<T>> extends JsonAdapter<T> {
    final Class<T> enumType;
    final T defaultValue;
    final String[] names;
    final T[] constants;
    final JsonReader.Options options;

    DefaultEnumAdapter(Class<T> enumType, T defaultValue) {
        this.enumType = enumType;
        this.defaultValue = defaultValue;
        try {
            // getEnumConstants returns constants in ordinal order, so names[i] and constants[i]
            // line up with value.ordinal() in toJson.
            constants = enumType.getEnumConstants();
            names = new String[constants.length];
            for (int i = 0; i < constants.length; i++) {
                String name = constants[i].name();
                // The field for an enum constant always exists, so the NoSuchFieldException below
                // is reported as an AssertionError.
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
        return "JsonAdapter(" + enumType.getName() + ").defaultValue( " + defaultValue + ")";
    }

    @Override
    public T fromJson(JsonReader reader) throws IOException {
        // selectString consumes a matching string and returns its index. It returns -1 without
        // consuming anything for a string not in names and for any non-string token, including
        // null.
        int index = reader.selectString(options);
        if (index != -1) {
            return constants[index];
        }
        // Unknown value: consume it and use the default
        reader.skipValue();
        return defaultValue;
    }

    @Override
    public void toJson(JsonWriter writer, T value) throws IOException {
        // Writes JSON null for a null value. Otherwise it writes the same name used for reading,
        // so a read followed by a write round-trips.
        writer.value(value == null ? null : names[value.ordinal()]);
    }
}
