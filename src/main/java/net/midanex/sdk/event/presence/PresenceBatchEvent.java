package net.midanex.sdk.event.presence;

import java.util.HashMap;
import java.util.Map;

/**
 * Posted with the presences of a list of users, by uid.
 */
public final class PresenceBatchEvent {
    private final Map<String, Integer> presences;
    private final boolean roster;

    /**
     * The map is copied: the poster clears its own as soon as the event is posted, before the bus
     * delivers it.
     */
    public PresenceBatchEvent(Map<String, Integer> presences, boolean roster) {
        this.presences = new HashMap<>(presences);
        this.roster = roster;
    }

    public Map<String, Integer> getPresences() {
        return presences;
    }

    /**
     * @return whether the list is the user's roster rather than a batch of changes.
     */
    public boolean isRoster() {
        return roster;
    }

    @Override
    public String toString() {
        return "PresenceBatchEvent{presences=" + presences + ", roster=" + roster + '}';
    }
}
