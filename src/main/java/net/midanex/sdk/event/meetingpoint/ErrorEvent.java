/*
 * Immutable event recording a refused meeting point action: the meeting point, which of the listed
 * actions failed and the engine's message text.
 */
package net.midanex.sdk.event.meetingpoint;

import net.midanex.sdk.MeetingPoint;

/**
 * Posted when the engine refuses an action on a meeting point.
 */
public final class ErrorEvent {

    /**
     * Actions a refusal can name; toString prints the chosen one.
     */
    public enum Action {CREATE, UPDATE, DELETE, DETAILS, HOST, ACCEPT, DENY, CANCEL, STOP, JOIN, INVITE, LOCK, UNKNOWN}

    private final MeetingPoint meetingPoint;
    private final Action action;
    private final String error;

    public ErrorEvent(MeetingPoint meetingPoint, Action action, String error) {
        this.meetingPoint = meetingPoint;
        this.action = action;
        this.error = error;
    }

    public MeetingPoint getMeetingPoint() {
        return meetingPoint;
    }

    /**
     * @return the engine's message.
     */
    public String getError() {
        return error;
    }

    @Override
    public String toString() {
        // Needs a non-null meeting point, since the mpid is read through it.
        return "ErrorEvent{mpid=" + meetingPoint.getMpid() + ", action=" + action + ", error=" + error + '}';
    }
}
