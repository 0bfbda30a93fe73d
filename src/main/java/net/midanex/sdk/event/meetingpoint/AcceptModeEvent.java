/*
 * Immutable event pairing a meeting point with its new accept mode; it stands apart from the call
 * events and carries no call.
 */
package net.midanex.sdk.event.meetingpoint;

import net.midanex.sdk.MeetingPoint;

/**
 * Posted when the way a meeting point accepts attendees changes.
 */
public final class AcceptModeEvent {
    private final MeetingPoint meetingPoint;
    private final MeetingPoint.AcceptMode acceptMode;

    public AcceptModeEvent(MeetingPoint meetingPoint, MeetingPoint.AcceptMode acceptMode) {
        this.meetingPoint = meetingPoint;
        this.acceptMode = acceptMode;
    }

    public MeetingPoint getMeetingPoint() {
        return meetingPoint;
    }

    public MeetingPoint.AcceptMode getAcceptMode() {
        return acceptMode;
    }

    @Override
    public String toString() {
        // Reads the mpid through the meeting point, so the event needs a non-null meeting point to
        // print.
        return "AcceptModeEvent{mpid=" + meetingPoint.getMpid() + ", acceptMode=" + acceptMode + '}';
    }
}
