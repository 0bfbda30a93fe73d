/*
 * The checks build on one another: checkCallNotEnded and checkCallStatus start with checkCall,
 * checkRtccStatus starts with checkRtcc, checkConnected starts with checkRtccStatus, and
 * checkFrameDimensions starts with checkDimensions. When an inner check fails it has already
 * logged, so the outer one returns false without a second message. Callers test the boolean and
 * drop the request on false. The class holds no state.
 */
package net.midanex.sdk.internal;

import android.content.Context;

import java.util.Arrays;

import net.midanex.sdk.Call;
import net.midanex.sdk.ParticipantManager;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;
import net.midanex.sdk.camera.AndroidPermission;
import net.midanex.sdk.camera.LeveledLogger;

/**
 * State checks run before a request reaches the engine. Each check logs through the caller's
 * logger and returns false when the state does not allow the request; only the permission check
 * throws. util.StateGuard and check.StateGuard extend this class, so all three names share these
 * checks.
 */
public class StateGuard {

    /**
     * Protected rather than private so that subclasses such as util.StateGuard can extend it;
     * every member is static, so no instance is ever needed.
     */
    protected StateGuard() {
    }

    /**
     * @throws SecurityException naming the first permission that is not granted.
     */
    public static void checkPermissions(LeveledLogger log, Context context, String owner, AndroidPermission[] permissions) {
        // Permissions are checked in array order and the loop stops at the first missing one, so
        // with two missing only the first is logged and named; an empty array passes.
        for (AndroidPermission permission : permissions) {
            if (!permission.isGranted(context)) {
                String message = String.format("[%s] requires the permission [%s] (%s)", owner, permission.getName(), permission.getDescription(context));
                log.error(message);
                throw new SecurityException(message);
            }
        }
    }

    /**
     * Only a null reference fails here; the call's status is not looked at.
     */
    public static boolean checkCall(LeveledLogger log, Call call) {
        if (call == null) {
            log.warn("[Call] must not be null");
            return false;
        }
        return true;
    }

    /**
     * A call exists and has not ended; it need not be ACTIVE yet.
     */
    public static boolean checkCallNotEnded(LeveledLogger log, Call call) {
        // A null call fails with checkCall's message alone; every status other than ENDED passes.
        if (!checkCall(log, call)) {
            return false;
        } else if (call.getStatus() == Call.CallStatus.ENDED) {
            log.warn("[Call] must not be [%s]", Call.CallStatus.ENDED);
            return false;
        }
        return true;
    }

    /**
     * Connected with a user set.
     */
    public static boolean checkConnected(LeveledLogger log, Rtcc rtcc) {
        // The status check runs first, so rtcc.user() is only called on a non-null Rtcc that is
        // CONNECTED; a CONNECTED Rtcc with no user still fails.
        if (!checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) {
            return false;
        } else if (rtcc.user() == null) {
            log.warn("[User] must not be null");
            return false;
        }
        return true;
    }

    /**
     * Passes when the current status matches any given one; with no statuses passed, isOneOf finds
     * nothing and every non-null Rtcc fails.
     */
    public static boolean checkRtccStatus(LeveledLogger log, Rtcc rtcc, Rtcc.Status... statuses) {
        if (!checkRtcc(log, rtcc)) {
            return false;
        } else if (!isOneOf(rtcc.status(), statuses)) {
            // Arrays.toString already wraps the list in brackets, as in "[CONNECTED]", which is
            // why this %s has none of its own while the current status does.
            log.warn("[Rtcc] status must be %s but is [%s]", Arrays.toString(statuses), rtcc.status());
            return false;
        }
        return true;
    }

    /**
     * The same pattern as checkRtccStatus, applied to the call's status.
     */
    public static boolean checkCallStatus(LeveledLogger log, Call call, Call.CallStatus... statuses) {
        if (!checkCall(log, call)) {
            return false;
        } else if (!isOneOf(call.getStatus(), statuses)) {
            log.warn("[Call] status must be %s but is [%s]", Arrays.toString(statuses), call.getStatus());
            return false;
        }
        return true;
    }

    public static boolean checkRtcc(LeveledLogger log, Rtcc rtcc) {
        if (rtcc == null) {
            log.warn("[Rtcc] must not be null");
            return false;
        }
        return true;
    }

    /**
     * Zero fails as well as negatives, so 0x0 and 640x0 are both rejected.
     */
    public static boolean checkDimensions(LeveledLogger log, int width, int height) {
        if (width <= 0 || height <= 0) {
            log.error("[width] and [height] must be positive but are [%dx%d]", width, height);
            return false;
        }
        return true;
    }

    /**
     * Video frames are sent as YUV, whose chroma planes halve each side: sizes must be even.
     */
    public static boolean checkFrameDimensions(LeveledLogger log, int width, int height) {
        // Positivity is checked first, so -2x4 logs only the positivity error even though -2 % 2
        // is 0; 640x480 passes and 641x480 fails as odd.
        if (!checkDimensions(log, width, height)) {
            return false;
        } else if (width % 2 != 0 || height % 2 != 0) {
            log.error("[width] and [height] must be even but are [%dx%d]", width, height);
            return false;
        }
        return true;
    }

    /**
     * Only exactly the expected state passes; a null user fails before getRegistrationState is
     * called.
     */
    public static boolean checkRegistration(LeveledLogger log, User user, User.RegistrationState state) {
        if (user == null) {
            log.warn("[User] must not be null");
            return false;
        } else if (user.getRegistrationState() != state) {
            log.warn("[User] must be [%s] but is [%s]", state, user.getRegistrationState());
            return false;
        }
        return true;
    }

    public static boolean checkParticipants(LeveledLogger log, ParticipantManager participants) {
        if (participants == null) {
            log.warn("[ParticipantManager] must not be null");
            return false;
        }
        return true;
    }

    @SafeVarargs
    protected static <T> boolean isOneOf(T value, T... allowed) {
        for (T candidate : allowed) {
            if (candidate == value) {
                return true;
            }
        }
        return false;
    }
}
