/*
 * Immutable call event naming the one participant that changed in the call's conference; the
 * participant is stored as given and toString prints it through its own toString.
 */
package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;

/**
 * Posted when one participant of the conference changes.
 */
public final class ParticipantEvent extends CallEvent {
    private final Participant participant;

    public ParticipantEvent(Call call, Participant participant) {
        super(call);
        this.participant = participant;
    }

    public Participant getParticipant() {
        return participant;
    }

    @Override
    public String toString() {
        return "ParticipantEvent{call=" + call.getId() + ", participant=" + participant + '}';
    }
}
