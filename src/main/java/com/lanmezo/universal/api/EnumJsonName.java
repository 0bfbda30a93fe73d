/*
 * Provides a type-level annotation that names a fallback constant for an enum. FACTORY gives each
 * annotated enum a null-safe FallbackEnumAdapter, so unknown strings decode to that constant.
 */
package com.lanmezo.universal.api;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.lang.annotation.Annotation;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Type;
import java.util.Set;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EnumJsonName {
    JsonAdapter.Factory FACTORY = new JsonAdapter.Factory() {
        @Override
        public JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, Moshi moshi) {
            // Handles only unqualified uses, so an enum property carrying a qualifier such as
            // DefaultEnum is left to other factories.
            if (!annotations.isEmpty()) {
                return null;
            }
            Class<?> rawType = Types.getRawType(type);
            if (rawType.isEnum()) {
                final EnumJsonName annotation = rawType.getAnnotation(EnumJsonName.class);
                if (annotation == null) {
                    return null;
                }
                // nullSafe maps JSON null to null in both directions, so FallbackEnumAdapter never
                // receives null.
                return new FallbackEnumAdapter((Class) rawType, annotation.name()).nullSafe();
            }
            return null;
        }
    };

    /**
     * Gives the Java name of the fallback constant. A name that matches no constant makes adapter
     * creation throw.
     */
    String name();
}
