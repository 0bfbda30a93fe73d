/*
 * Client-side handle for one meeting point, identified by mpid. Public commands check connection
 * and meeting state through StateGuard and then issue a fetch or control command through a
 * MeetingPointChannel. The channel's NATIVE_CHANNEL implementation forwards to Jni using each
 * ControlAction's integer code. Results come back through the package-level setState,
 * setAcceptMode, updateUrls and updateDetails, which only replace the stored state, accept mode or
 * mpid. The Data* holder classes and their constructors are marked @Keep so that code shrinking
 * does not remove or rename them. submit hands the meeting point to the Rtcc call object rather
 * than the channel.
 */
package net.midanex.sdk;

import androidx.annotation.Keep;

import net.midanex.sdk.internal.ErrorFactory;
import net.midanex.sdk.check.StateGuard;
import net.midanex.sdk.camera.LeveledLogger;
import net.midanex.sdk.camera.ValidationPattern;

public class MeetingPoint {
    private static final LeveledLogger log = LeveledLogger.forCategory(LeveledLogger.LogCategory.MEETING_POINT);

    public enum MeetingState {CREATING, CREATED, HOSTED, STOPPED, DELETED}

    public enum MeetingType {UNKNOWN, ADHOC, PERMANENT, SCHEDULED}

    public enum AcceptMode {UNKNOWN, DEFAULT, LOCKED, AUTO_ACCEPT}

    /**
     * Each constant's code is the integer passed to Jni.nControlMeetingPoint; the enum name itself
     * never leaves this class.
     */
    private enum ControlAction {
        HOST(0),
        JOIN(1),
        JOIN_WITH_HASH(0x11),
        ACCEPT(2),
        DENY(3),
        CANCEL(4),
        STOP(5),
        INVITE(6),
        LOCK(7),
        AUTOACCEPT(8),
        DEFAULT(9),
        LIST(10);

        public final int code;

        ControlAction(int code) {
            this.code = code;
        }
    }

    @Keep
    public static final class DataControl {
        /**
         * Of these three values, the MeetingPoint constructor reads only mpid.
         */
        public final String mpid;
        public final String uid;
        public final String displayname;

        @Keep
        protected DataControl(String mpid, String uid, String displayname) {
            this.mpid = mpid;
            this.uid = uid;
            this.displayname = displayname;
        }

        @Override
        public String toString() {
            return "DataControl{" +
                    "mpid='" + mpid + '\'' +
                    ", uid='" + uid + '\'' +
                    ", displayname='" + displayname + '\'' +
                    '}';
        }
    }

    @Keep
    public static final class DataUrl {
        public final String mpid;
        final String hostUrl;
        final String attendeeUrl;

        @Keep
        protected DataUrl(String mpid, String hostUrl, String attendeeUrl) {
            this.mpid = mpid;
            this.hostUrl = hostUrl;
            this.attendeeUrl = attendeeUrl;
        }

        @Override
        public String toString() {
            return "DataUrl{" +
                    "mpid='" + mpid + '\'' +
                    ", urlOfHost='" + hostUrl + '\'' +
                    ", attendeeUrl='" + attendeeUrl + '\'' +
                    '}';
        }
    }

    @Keep
    public static final class DataDetails {
        public final String mpid;
        final MeetingType type;
        final String title;
        final String location;
        final int startTime;
        final int endTime;

        /**
         * Example: a typeCode of 1 gives SCHEDULED and 2 gives ADHOC. Every other value, including
         * 0 or negatives, falls to PERMANENT, so UNKNOWN is never produced here.
         */
        @Keep
        protected DataDetails(String mpid, int typeCode, String title, String location, int startTime, int endTime) {
            this.mpid = mpid;
            this.title = title;
            this.location = location;
            this.startTime = startTime;
            this.endTime = endTime;
            switch (typeCode) {
                case 1:
                    this.type = MeetingType.SCHEDULED;
                    break;
                case 2:
                    this.type = MeetingType.ADHOC;
                    break;
                default:
                    this.type = MeetingType.PERMANENT;
            }
        }

        @Override
        public String toString() {
            return "DataDetails{" +
                    "mpid='" + mpid + '\'' +
                    ", type=" + type +
                    ", title='" + title + '\'' +
                    ", location='" + location + '\'' +
                    ", startTime=" + startTime +
                    ", endTime=" + endTime +
                    '}';
        }
    }

    /**
     * control sends a null uid, while controlWith passes a caller-supplied uid with the same
     * action code.
     */
    interface MeetingPointChannel {
        MeetingPointChannel NATIVE_CHANNEL = new MeetingPointChannel() {
            @Override
            public void fetch(String mpid) {
                Jni.nGetMeetingPoint(mpid);
            }

            @Override
            public void control(String mpid, ControlAction action) {
                Jni.nControlMeetingPoint(mpid, action.code, null);
            }

            @Override
            public void controlWith(String mpid, ControlAction action, String uid) {
                Jni.nControlMeetingPoint(mpid, action.code, uid);
            }
        };

        void fetch(String mpid);

        void control(String mpid, ControlAction action);

        void controlWith(String mpid, ControlAction action, String uid);
    }

    private final Rtcc rtcc;
    private final MeetingPointChannel channel;
    private String mpid;
    public boolean locked;
    /**
     * Both constructors overwrite this with CREATED, so a constructed instance starts in CREATED;
     * later values arrive only through setState.
     */
    MeetingState state = MeetingState.CREATING;
    /**
     * Stays UNKNOWN until setAcceptMode is called.
     */
    private AcceptMode acceptMode = AcceptMode.UNKNOWN;

    /**
     * Keeps only the mpid from the control data; uid and displayname are not stored and locked
     * stays false. A null dataControl throws NullPointerException here.
     */
    protected MeetingPoint(Rtcc rtcc, MeetingPointChannel channel, DataControl dataControl) {
        this.rtcc = rtcc;
        this.channel = channel;
        mpid = dataControl.mpid;
        state = MeetingState.CREATED;
    }

    protected MeetingPoint(Rtcc rtcc, MeetingPointChannel channel, String mpid, boolean locked) {
        this.rtcc = rtcc;
        this.channel = channel;
        this.mpid = mpid;
        this.locked = locked;
        state = MeetingState.CREATED;
    }

    public AcceptMode getAcceptMode() {
        return acceptMode;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isUnlocked() {
        return !locked;
    }

    public String getMpid() {
        return mpid;
    }

    public MeetingState getState() {
        return state;
    }

    void setState(MeetingState state) {
        this.state = state;
    }

    /**
     * Mapping: 8 gives LOCKED, 9 gives AUTO_ACCEPT and 10 gives DEFAULT, each returning early. Any
     * other value, for example 0, reaches the last line and resets the mode to UNKNOWN.
     */
    void setAcceptMode(int acceptMode) {
        switch (acceptMode) {
            case 8:
                this.acceptMode = AcceptMode.LOCKED;
                return;
            case 9:
                this.acceptMode = AcceptMode.AUTO_ACCEPT;
                return;
            case 10:
                this.acceptMode = AcceptMode.DEFAULT;
                return;
        }
        this.acceptMode = AcceptMode.UNKNOWN;
    }

    /**
     * A null argument is ignored. Only the mpid is adopted; the URLs appear in the debug log but
     * are not stored on this object.
     */
    void updateUrls(DataUrl dataUrl) {
        if (null == dataUrl) {
            return;
        }

        log.debug(dataUrl.toString());

        mpid = dataUrl.mpid;
    }

    /**
     * As with updateUrls, a null argument is ignored and only the mpid is taken; type, title,
     * location and times are logged, not stored.
     */
    void updateDetails(DataDetails dataDetails) {
        if (null == dataDetails) {
            return;
        }

        log.debug(dataDetails.toString());

        mpid = dataDetails.mpid;
    }

    /**
     * Permitted in CREATING, HOSTED and CREATED, so a STOPPED or DELETED meeting point is not
     * fetched. Nothing is returned to the caller; any result must come back through the update
     * methods.
     */
    public void requestDetails() {
        log.debug("details()");

        if (!StateGuard.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) {
            return;
        }
        if (!StateGuard.checkMeetingPoint(log, this)) {
            return;
        }
        if (!StateGuard.checkMeetingPointState(log, this, MeetingState.CREATING, MeetingState.HOSTED, MeetingState.CREATED)) {
            return;
        }

        channel.fetch(mpid);
    }

    /**
     * Same guard order as requestDetails, but CREATING is not an accepted state here.
     */
    public void host() {
        log.debug("host()");

        if (!StateGuard.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) {
            return;
        }
        if (!StateGuard.checkMeetingPoint(log, this)) {
            return;
        }
        if (!StateGuard.checkMeetingPointState(log, this, MeetingState.HOSTED, MeetingState.CREATED)) {
            return;
        }

        channel.control(mpid, ControlAction.HOST);
    }

    /**
     * Uses checkJoinable in place of checkMeetingPoint; the state must be HOSTED or CREATED.
     */
    public void join() {
        log.debug("join()");

        if (!StateGuard.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) {
            return;
        }
        if (!StateGuard.checkJoinable(log, this)) {
            return;
        }
        if (!StateGuard.checkMeetingPointState(log, this, MeetingState.HOSTED, MeetingState.CREATED)) {
            return;
        }

        channel.control(mpid, ControlAction.JOIN);
    }

    /**
     * A null uid throws before any status check, so it fails even while disconnected. A uid that
     * does not match ValidationPattern.UID is only logged and dropped, and no command is sent.
     */
    public void accept(String uid) {
        if (log.isDebugEnabled()) {
            log.debug("accept(%s)", uid);
        }
        if (null == uid) {
            throw ErrorFactory.nullArgument("[uid] must not be null");
        }

        if (!StateGuard.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) {
            return;
        }
        if (!StateGuard.checkMeetingPointState(log, this, MeetingState.HOSTED, MeetingState.CREATED)) {
            return;
        }
        if (!ValidationPattern.UID.matches(uid)) {
            log.error("[uid] must be [%s] but is [%s]", ValidationPattern.UID, uid);
            return;
        }

        channel.controlWith(mpid, ControlAction.ACCEPT, uid);
    }

    /**
     * Sends LIST with no uid after the same three checks as host.
     */
    public void list() {
        log.debug("list()");

        if (!StateGuard.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) {
            return;
        }
        if (!StateGuard.checkMeetingPoint(log, this)) {
            return;
        }
        if (!StateGuard.checkMeetingPointState(log, this, MeetingState.HOSTED, MeetingState.CREATED)) {
            return;
        }

        channel.control(mpid, ControlAction.LIST);
    }

    /**
     * Performs no connection or state checks itself; only a null parameter object is rejected, by
     * throwing.
     */
    public void submit(Call.CallParameters callParameters) {
        if (null == callParameters) {
            throw ErrorFactory.nullArgument("[parameters] must not be null");
        }

        rtcc.call().callMeetingPoint(this, callParameters);
    }
}
