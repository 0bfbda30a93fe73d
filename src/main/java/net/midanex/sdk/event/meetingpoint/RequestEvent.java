package net.midanex.sdk.event.meetingpoint;

import net.midanex.sdk.MeetingPoint;

/**
 * Posted when another user invites to, asks to join, cancels, denies or accepts a meeting point.
 */
public final class RequestEvent {

    public enum Action {INVITE, JOIN, CANCEL, DENY, ACCEPT}

    private final MeetingPoint meetingPoint;
    private final Action type;
    private final String senderId;
    private final String displayName;

    public RequestEvent(MeetingPoint meetingPoint, Action type, String senderId, String displayName) {
        this.meetingPoint = meetingPoint;
        this.type = type;
        this.senderId = senderId;
        this.displayName = displayName;
    }

    public MeetingPoint getMeetingPoint() {
        return meetingPoint;
    }

    public Action getType() {
        return type;
    }

    /**
     * @return the uid of the user who sent the request.
     */
    public String getSenderId() {
        return senderId;
    }

    /**
     * @return the display name the sender gave with the request.
     */
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return "RequestEvent{mpid=" + meetingPoint.getMpid() + ", type=" + type + ", senderId=" + senderId + ", displayName=" + displayName + '}';
    }
}
