/*
 * Wraps a primitive-type adapter so that a JSON null is consumed and replaced by a fixed fallback
 * value. Every other token, and all writing, goes to the delegate.
 */
package com.lanmezo.universal.api;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

final class FallbackOnNullAdapter<T> extends JsonAdapter<T> {
    /**
     * Holds the eight Java primitive types accepted by FallbackOnNull's factory. Boxed types are
     * excluded.
     */
    final static Set<Class<?>> primitiveTypes = new LinkedHashSet<>();

    static {
        primitiveTypes.add(boolean.class);
        primitiveTypes.add(byte.class);
        primitiveTypes.add(char.class);
        primitiveTypes.add(double.class);
        primitiveTypes.add(float.class);
        primitiveTypes.add(int.class);
        primitiveTypes.add(long.class);
        primitiveTypes.add(short.class);
    }

    final JsonAdapter<T> delegate;
    final T fallback;
    final String fallbackName;

    FallbackOnNullAdapter(JsonAdapter<T> delegate, T fallback, String fallbackName) {
        this.delegate = delegate;
        this.fallback = fallback;
        this.fallbackName = fallbackName;
    }

    @Override
    public T fromJson(JsonReader reader) throws IOException {
        if (reader.peek() == JsonReader.Token.NULL) {
            // nextNull consumes the null token. Returning without it would leave the reader on
            // that token and break reading of the following value.
            reader.nextNull();
            return fallback;
        }
        return delegate.fromJson(reader);
    }

    @Override
    public String toString() {
        return delegate + ".fallbackOnNull(" + fallbackName + "=" + fallback + ")";
    }

    @Override
    public void toJson(JsonWriter writer, T value) throws IOException {
        // Writing is unchanged, so a value equal to the fallback is written as itself, not as
        // null.
        delegate.toJson(writer, value);
    }
}
