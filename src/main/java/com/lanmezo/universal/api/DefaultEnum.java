/*
 * Provides a qualifier for an enum-typed property that names a fallback constant, given by its
 * Java name or left empty for a null default. FACTORY returns a DefaultEnumAdapter for any enum
 * type whose annotations include DefaultEnum, and returns null for every other type so Moshi moves
 * on to later factories.
 */
package com.lanmezo.universal.api;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonQualifier;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

@JsonQualifier
@Retention(RetentionPolicy.RUNTIME)
public @interface DefaultEnum {

    String value();

    JsonAdapter.Factory FACTORY = new JsonAdapter.Factory() {
        @Override
        public JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, Moshi moshi) {
            Class<?> rawType = Types.getRawType(type);
            // Rejects non-enum types and unannotated uses first, without scanning anything.
            if (!rawType.isEnum()) {
                return null;
            }
            if (annotations.isEmpty()) {
                return null;
            }
            Enum<?> defaultValue = null;
            Set<Annotation> delegateAnnotations = null;

            for (Annotation annotation : annotations) {
                if (!(annotation instanceof DefaultEnum)) {
                    continue;
                }
                delegateAnnotations = new LinkedHashSet<>(annotations);
                delegateAnnotations.remove(annotation);
                delegateAnnotations = Collections.unmodifiableSet(delegateAnnotations);
                DefaultEnum defaultAnnotation = ((DefaultEnum) annotation);
                String defaultName = defaultAnnotation.value();
                // An empty name means the default is null
                defaultValue = !"".equals(defaultName)
                        ? Enum.valueOf((Class) rawType, defaultName)
                        : null;
                break;
            }

            // Still null here means no DefaultEnum was among the annotations.
            if (delegateAnnotations == null) {
                return null;
            }

            // The adapter is not wrapped in nullSafe. A JSON null is therefore not matched, gets
            // skipped, and decodes to the default.
            return new DefaultEnumAdapter((Class) rawType, defaultValue);
        }
    };
}
