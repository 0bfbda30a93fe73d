/*
 * Immutable event giving a meeting point with its new state; its simple name matches the call
 * package's StatusEvent, so code importing both must qualify one.
 */
package net.midanex.sdk.event.meetingpoint;

import net.midanex.sdk.MeetingPoint;

/**
 * Posted when a meeting point is hosted, stopped, created or deleted.
 */
public final class StatusEvent {
    private final MeetingPoint meetingPoint;
    private final MeetingPoint.MeetingState status;

    public StatusEvent(MeetingPoint meetingPoint, MeetingPoint.MeetingState status) {
        this.meetingPoint = meetingPoint;
        this.status = status;
    }

    public MeetingPoint getMeetingPoint() {
        return meetingPoint;
    }

    public MeetingPoint.MeetingState getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // Needs a non-null meeting point, as the mpid is read through it.
        return "StatusEvent{mpid=" + meetingPoint.getMpid() + ", status=" + status + '}';
    }
}
