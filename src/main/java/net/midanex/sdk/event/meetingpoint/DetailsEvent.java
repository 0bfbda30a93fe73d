package net.midanex.sdk.event.meetingpoint;

import net.midanex.sdk.MeetingPoint;

/**
 * Posted when the details of a meeting point have arrived; the meeting point holds them.
 */
public final class DetailsEvent {
    private final MeetingPoint meetingPoint;

    public DetailsEvent(MeetingPoint meetingPoint) {
        this.meetingPoint = meetingPoint;
    }

    public MeetingPoint getMeetingPoint() {
        return meetingPoint;
    }

    @Override
    public String toString() {
        return "DetailsEvent{mpid=" + meetingPoint.getMpid() + '}';
    }
}
