/*
 * Immutable call event with the call's new status; since the meeting point package has its own
 * StatusEvent, code using both must qualify one of the names.
 */
package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * Posted on each change of a call's status.
 */
public final class StatusEvent extends CallEvent {
    private final Call.CallStatus status;

    public StatusEvent(Call call, Call.CallStatus status) {
        super(call);
        this.status = status;
    }

    public Call.CallStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "StatusEvent{call=" + call.getId() + ", status=" + status + '}';
    }
}
