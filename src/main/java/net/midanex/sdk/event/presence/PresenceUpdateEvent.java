package net.midanex.sdk.event.presence;

/**
 * Posted when the user's roster changes: by how many entries, and its new length.
 */
public final class PresenceUpdateEvent {
    private final int delta;
    private final int length;

    public PresenceUpdateEvent(int delta, int length) {
        this.delta = delta;
        this.length = length;
    }

    public int getDelta() {
        return delta;
    }

    public int getLength() {
        return length;
    }

    @Override
    public String toString() {
        return "PresenceUpdateEvent{delta=" + delta + ", length=" + length + '}';
    }
}
