package net.midanex.sdk.util;

import java.util.Arrays;

import net.midanex.sdk.Call;
import net.midanex.sdk.MeetingPoint;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.camera.LeveledLogger;

/**
 * The checks of the call and data-channel modules; the shared ones come from
 * {@link net.midanex.sdk.internal.StateGuard}.
 */
public class StateGuard extends net.midanex.sdk.internal.StateGuard {

    protected StateGuard() {
    }

    public static boolean checkMeetingPointState(LeveledLogger log, MeetingPoint meetingPoint, MeetingPoint.MeetingState... states) {
        if (meetingPoint == null) {
            log.warn("[MeetingPoint] must not be null");
            return false;
        } else if (!isOneOf(meetingPoint.getState(), states)) {
            log.warn("[MeetingPoint] state must be %s but is [%s]", Arrays.toString(states), meetingPoint.getState());
            return false;
        }
        return true;
    }

    /**
     * No other call is in progress: none is held, or the held one has ended.
     */
    public static boolean checkCanCall(LeveledLogger log, Rtcc rtcc) {
        Call current = rtcc.call().getCall();
        if (current != null && current.getStatus() != Call.CallStatus.ENDED) {
            log.warn("A [Call] is already in progress: %s", current);
            return false;
        }
        return true;
    }

    public static boolean checkInCall(LeveledLogger log, Rtcc rtcc) {
        if (rtcc.call().getCall() == null) {
            log.warn("[Call] must be in progress");
            return false;
        }
        return true;
    }
}
