/*
 * Provides a qualifier for primitive-typed fields or methods that should take a configured value
 * when the JSON holds null, instead of failing. Each fallback member supplies the value for one
 * primitive type and defaults to zero or false. FACTORY finds the qualifier among a property's
 * annotations and checks that the raw type is one of the eight primitives. It then reads the
 * member for that type by reflection and wraps Moshi's adapter for the remaining annotations in a
 * FallbackOnNullAdapter.
 */
package com.lanmezo.universal.api;

import android.util.Pair;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonQualifier;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.lang.annotation.Annotation;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

@JsonQualifier
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface FallbackOnNull {
    // Only the member matching the property's primitive type is read. For example,
    // @FallbackOnNull(fallbackInt = -1) on an int field turns JSON null into -1.
    boolean fallbackBoolean() default false;

    byte fallbackByte() default 0;

    char fallbackChar() default '\0';

    double fallbackDouble() default 0;

    float fallbackFloat() default 0;

    int fallbackInt() default 0;

    long fallbackLong() default 0;

    short fallbackShort() default 0;

    JsonAdapter.Factory FACTORY = new JsonAdapter.Factory() {
        @Override
        public JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, Moshi moshi) {
            // Returns null when this qualifier is absent, so Moshi tries later factories.
            Pair<FallbackOnNull, Set<Annotation>> result = findQualifier(annotations, FallbackOnNull.class);
            if (result == null) {
                return null;
            }
            Class<?> rawType = Types.getRawType(type);
            // Boxed types such as Integer are not in the set and are not handled by this factory.
            if (!FallbackOnNullAdapter.primitiveTypes.contains(rawType)) {
                return null;
            }
            FallbackOnNull qualifier = result.first;
            Set<Annotation> delegateAnnotations = result.second;
            String fallbackName = fallbackNameOf(rawType);
            Object fallback = readFallback(qualifier, fallbackName);

            // Asking Moshi for the same type without this qualifier returns the ordinary adapter,
            // which is reached only for non-null tokens.
            return new FallbackOnNullAdapter<Object>(moshi.adapter(type, delegateAnnotations), fallback, fallbackName);
        }

        // Reads the annotation member named after the primitive type
        private Object readFallback(FallbackOnNull qualifier, String fallbackName) {
            try {
                Method method = FallbackOnNull.class.getMethod(fallbackName);
                return method.invoke(qualifier);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        // Capitalises with Locale.US so the result does not depend on the device locale. For
        // example, boolean gives fallbackBoolean and char gives fallbackChar.
        private String fallbackNameOf(Class<?> primitiveType) {
            String name = primitiveType.getSimpleName();
            name = name.substring(0, 1).toUpperCase(Locale.US) + name.substring(1);
            return "fallback" + name;
        }

        // Returns the matching annotation together with an unmodifiable copy of the others, or
        // null when it is absent. It first throws IllegalArgumentException if the requested type
        // is not itself a JsonQualifier, and it does so even when the set is empty.
        private <A extends Annotation> Pair<A, Set<Annotation>> findQualifier(Set<? extends Annotation> annotations, Class<A> annotationRequired) {
            if (!annotationRequired.isAnnotationPresent(JsonQualifier.class)) {
                throw new IllegalArgumentException(annotationRequired + " is not a JsonQualifier.");
            }

            if (annotations.isEmpty()) {
                return null;
            }

            for (Annotation annotation : annotations) {
                if (annotationRequired.equals(annotation.annotationType())) {
                    Set<Annotation> delegateAnnotations = new LinkedHashSet<>(annotations);
                    delegateAnnotations.remove(annotation);
                    delegateAnnotations = Collections.unmodifiableSet(delegateAnnotations);
                    return new Pair<A, Set<Annotation>>(((A) annotation), delegateAnnotations);
                }
            }
            return null;
        }
    };
}
