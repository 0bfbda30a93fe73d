package net.midanex.sdk.event.call;

import java.util.Arrays;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;

/**
 * Posted with the conference's participants in floor order, the local one aside.
 */
public final class FloorEvent extends CallEvent {
    private final Participant[] floor;

    public FloorEvent(Call call, Participant[] floor) {
        super(call);
        this.floor = floor;
    }

    public Participant[] getFloor() {
        return floor;
    }

    @Override
    public String toString() {
        return "FloorEvent{call=" + call.getId() + ", floor=" + Arrays.toString(floor) + '}';
    }
}
