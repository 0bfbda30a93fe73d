package net.midanex.sdk.check;

import net.midanex.sdk.MeetingPoint;
import net.midanex.sdk.ParticipantManager;
import net.midanex.sdk.camera.LeveledLogger;

/**
 * The checks of the ACD, meeting point and participant modules; the shared ones come from
 * {@link net.midanex.sdk.internal.StateGuard}.
 */
public class StateGuard extends net.midanex.sdk.util.StateGuard {

    protected StateGuard() {
    }

    /**
     * Not null and bound to a meeting point id.
     */
    public static boolean checkMeetingPoint(LeveledLogger log, MeetingPoint meetingPoint) {
        if (meetingPoint == null) {
            log.warn("[MeetingPoint] must not be null");
            return false;
        } else if (meetingPoint.getMpid() == null) {
            log.warn("[MeetingPoint] [mpid] must not be null");
            return false;
        }
        return true;
    }

    /**
     * Only an attendee's meeting point, which is unlocked, can be joined; the host's is locked.
     */
    public static boolean checkJoinable(LeveledLogger log, MeetingPoint meetingPoint) {
        if (!checkMeetingPoint(log, meetingPoint)) {
            return false;
        } else if (meetingPoint.isLocked()) {
            log.warn("[MeetingPoint] [%s] is locked: only an attendee can join", meetingPoint.getMpid());
            return false;
        }
        return true;
    }

    /**
     * The participant list has arrived: the local participant's id is known.
     */
    public static boolean checkReady(LeveledLogger log, ParticipantManager participants) {
        if (!checkParticipants(log, participants)) {
            return false;
        } else if (participants.getLocalParticipant().getParticipantId() == -1) {
            log.warn("[Participants] are not known yet");
            return false;
        }
        return true;
    }
}
