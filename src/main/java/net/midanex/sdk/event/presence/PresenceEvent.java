/*
 * Immutable event giving one user's presence, keyed by uid; the constructor stores the value as
 * given and does not check the range.
 */
package net.midanex.sdk.event.presence;

/**
 * Posted with the presence (0 to 255) of one user.
 */
public final class PresenceEvent {
    private final String uid;
    private final int presence;

    public PresenceEvent(String uid, int presence) {
        this.uid = uid;
        this.presence = presence;
    }

    public String getUid() {
        return uid;
    }

    public int getPresence() {
        return presence;
    }

    @Override
    public String toString() {
        return "PresenceEvent{uid=" + uid + ", presence=" + presence + '}';
    }
}
