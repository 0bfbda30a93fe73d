/*
 * Immutable record of one failed delivery: the exception, the event being delivered, the reflected
 * subscriber method and the subscriber object.
 */
package net.midanex.sdk.event.util;

import java.lang.reflect.Method;

/**
 * Posted by the bus when a subscriber method fails on an event.
 */
public final class SubscriberExceptionEvent {
    private final Exception exception;
    private final Object causingEvent;
    private final Method method;
    private final Object subscriber;

    public SubscriberExceptionEvent(Exception exception, Object causingEvent, Method method, Object subscriber) {
        this.exception = exception;
        this.causingEvent = causingEvent;
        this.method = method;
        this.subscriber = subscriber;
    }

    public Object getCausingEvent() {
        return causingEvent;
    }

    @Override
    public String toString() {
        // Method's toString gives the declaring class, name and parameter types, which pins down
        // the failing handler in a log line.
        return "SubscriberExceptionEvent{exception=" + exception + ", causingEvent=" + causingEvent + ", method=" + method + ", subscriber=" + subscriber + '}';
    }
}
