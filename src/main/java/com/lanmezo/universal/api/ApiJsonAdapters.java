package com.lanmezo.universal.api;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Set;

/**
 * The first factory of the project's Moshi instances. The API types need no adapter beyond those
 * that ApiFactory and JsonHelper register, so it leaves every type to them.
 */
public final class ApiJsonAdapters {

    public static final JsonAdapter.Factory FACTORY = new JsonAdapter.Factory() {
        @Override
        public JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, Moshi moshi) {
            return null;
        }
    };

    private ApiJsonAdapters() {
    }
}
