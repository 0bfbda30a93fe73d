/*
 * Runtime-retained marker that EventBus finds by reflection; thread picks delivery on the main
 * handler by default or on the bus's background thread.
 */
package net.midanex.sdk.eventbus;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Subscribe {
    ThreadMode thread() default ThreadMode.MAIN;

    enum ThreadMode {
        MAIN, BACKGROUND,
    }
}
