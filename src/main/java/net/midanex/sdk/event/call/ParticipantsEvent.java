package net.midanex.sdk.event.call;

import java.util.Arrays;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;

/**
 * Posted with the conference's participants, the local one aside, after each list from the engine.
 */
public final class ParticipantsEvent extends CallEvent {
    private final Participant[] participants;

    public ParticipantsEvent(Call call, Participant[] participants) {
        super(call);
        this.participants = participants;
    }

    public Participant[] getParticipants() {
        return participants;
    }

    @Override
    public String toString() {
        return "ParticipantsEvent{call=" + call.getId() + ", participants=" + Arrays.toString(participants) + '}';
    }
}
