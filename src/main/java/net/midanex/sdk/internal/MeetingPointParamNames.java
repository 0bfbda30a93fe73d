package net.midanex.sdk.internal;

/**
 * Names for logs of the meeting point control notifications: those of
 * {@link MeetingPointControlNames}.
 */
public final class MeetingPointParamNames extends MeetingPointControlNames {

    private MeetingPointParamNames() {
    }
}
