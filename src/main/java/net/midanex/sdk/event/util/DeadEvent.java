package net.midanex.sdk.event.util;

/**
 * Posted by the bus, wrapping an event that no one subscribes to, when someone subscribes to
 * DeadEvent.
 */
public final class DeadEvent {
    private final Object event;

    public DeadEvent(Object event) {
        this.event = event;
    }

    public Object getEvent() {
        return event;
    }

    @Override
    public String toString() {
        return "DeadEvent{event=" + event + '}';
    }
}
