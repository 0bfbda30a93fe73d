/*
 * Starts outgoing calls and routes native call, share, video and audio callbacks to the single
 * current Call held in call. Each public call method throws on null arguments, uses StateGuard to
 * check that Rtcc is connected and allowed to call, creates a Call of the matching type and asks
 * nativeApi to start it. The native callbacks (onCallEvent, onShareEvent, onVideoEvent and the
 * audio setters) all act on that same call field. onCallEvent can also create the call for event
 * 24832 when none exists, and clearCall empties it. nativeApi comes in through the constructor,
 * and its DEFAULT forwards to Jni.
 */
package net.midanex.sdk;

import net.midanex.sdk.camera.LeveledLogger;
import net.midanex.sdk.camera.ValidationPattern;
import net.midanex.sdk.internal.ErrorFactory;
import net.midanex.sdk.util.StateGuard;

@SuppressWarnings({"UnusedReturnValue", "WeakerAccess", "unused"})
public class CallController {

    private static final LeveledLogger LOG = LeveledLogger.forCategory(LeveledLogger.LogCategory.CALL);
    // The one current call. It is replaced by each successful create path or incoming creation
    // event and set to null by clearCall; every callback reads it without holding a lock.
    Call call;
    private final Rtcc rtcc;
    // Package-visible so the Jni-backed DEFAULT can be swapped for another implementation through
    // the constructor.
    final CallNative nativeApi;

    CallController(Rtcc rtcc, CallNative nativeApi) {
        this.rtcc = rtcc;
        this.nativeApi = nativeApi;
    }


    // Null arguments throw, but a malformed uid, a missing user or a failed state check only
    // returns, so the caller gets no signal beyond the logs.
    private void createByUid(String uid, Call.CallParameters parameters) {
        LOG.debug("create(uid=%s, parameters=%s)", uid, parameters);
        if (uid == null) {
            throw ErrorFactory.nullArgument("[uid] must not be null");
        }
        if (parameters == null) {
            throw ErrorFactory.nullArgument("[parameters] must not be null");
        }
        // Unlike the null checks, a bad format is only logged, and no exception is thrown.
        if (!ValidationPattern.UID.matches(uid)) {
            LOG.error("[uid] must be [%s] but is [%s]", ValidationPattern.UID, uid);
            return;
        }
        // A missing user returns without any log entry.
        User user = rtcc.user();
        if (user == null) {
            return;
        }
        if (!StateGuard.checkRtccStatus(LOG, rtcc, Rtcc.Status.CONNECTED)) {
            return;
        }
        if (!StateGuard.checkCanCall(LOG, rtcc)) {
            return;
        }
        // The allowed target depends on the user type: internal users may call any uid, pin users
        // only their pin, and external users only the uid they report.
        if (user instanceof User.InternalUser) {
            call = new Call(rtcc, this, Call.CallDriver.DEFAULT, uid, Call.CallType.CALL_OUTBOUND, parameters);
            // The uid type in the parameters picks the native entry: 0 goes to createCall, 1 to
            // createExternal, and any other value is only logged.
            int uidType = parameters.getUid();
            switch (uidType) {
                case 0:
                    nativeApi.createCall(uid);
                    break;
                case 1:
                    nativeApi.createExternal(uid);
                    break;
                default:
                    LOG.error("Unknown [uidType] defined in parameters [%d]", uidType);
            }
        } else if (user instanceof User.PinUser) {
            // The uid must equal the user's pin, or nothing is created.
            String sixDigits = ((User.PinUser) user).getPin();
            // For example, a pin user whose pin is 123456 may call "123456" only; any other uid is
            // logged and no Call is built.
            if (uid.equals(sixDigits)) {
                call = new Call(rtcc, this, Call.CallDriver.DEFAULT, sixDigits, Call.CallType.CALL_OUTBOUND, parameters);
                nativeApi.createSixDigits(sixDigits);
            } else {
                LOG.error("[SixDigits] user only allowed to call its pin [%s]", sixDigits);
            }
        } else if (user instanceof User.ExternalUser) {
            // An external user's only allowed target is its own reported uid, which is started
            // through createCall just like internal uid type 0.
            String publicUid = ((User.ExternalUser) user).getUid();
            if (uid.equals(publicUid)) {
                call = new Call(rtcc, this, Call.CallDriver.DEFAULT, uid, Call.CallType.CALL_OUTBOUND, parameters);
                nativeApi.createCall(uid);
            } else {
                LOG.error("[External] user only allowed to call its parent [%s]", publicUid);
            }
        } else {
            LOG.error("Invalid user type [%s]", user.getClass().toString());
        }
    }

    // The native return values in this path are ignored, unlike the meeting point path, which
    // reacts to a false result.
    public void callUid(String uid, Call.CallParameters parameters) {
        createByUid(uid, parameters);
    }

    void setVideoProfile(int code) {
        // Without a current call the profile code is dropped after StateGuard logs it.
        if (!StateGuard.checkCall(LOG, call)) return;
        call.videoModule.setVideoProfile(code);
    }

    public void callMeetingPoint(MeetingPoint mp, Call.CallParameters parameters) {
        createByMeetingPoint(mp, parameters);
    }

    public void callMirroring(Call.CallParameters parameters) {
        createMirroring(parameters);
    }

    // Lets the controller run on another implementation. DEFAULT forwards each method to Jni and
    // returns its result unchanged.
    interface CallNative {

        boolean createAttendee(String mpid);

        boolean createCall(String uid);

        boolean createHost(String mpid);

        boolean createExternal(String uid);

        boolean createSixDigits(String pin);

        boolean createMirroring();

        /**
         * Each method returns the Jni result unchanged, so false from native code reaches the
         * caller of nativeApi.
         */
        CallNative DEFAULT = new CallNative() {
            @Override
            public boolean createAttendee(String mpid) {
                return Jni.nCreateCallAttendee(mpid);
            }

            @Override
            public boolean createCall(String uid) {
                return Jni.nCreateCall(uid);
            }

            @Override
            public boolean createHost(String mpid) {
                return Jni.nCreateCallHost(mpid);
            }

            @Override
            public boolean createExternal(String uid) {
                return Jni.nCreateCallExternal(uid);
            }

            @Override
            public boolean createSixDigits(String pin) {
                return Jni.nCreateCallSixDigits(pin);
            }

            @Override
            public boolean createMirroring() {
                return Jni.nCreateCallMirroring();
            }
        };
    }

    public Call getCall() {
        return call;
    }

    // A Call created locally starts with id -1 and takes the id of the first event it receives.
    // For example, the first event with callId 7 sets the id to 7, and a later event with callId 8
    // is logged and dropped.
    void onCallEvent(int event, int callId, int callStatus, String extraData) {
        if (call != null) {
            if (call.id == -1) {
                call.id = callId;
            } else if (call.id != callId) {
                LOG.error("Wrong call id, expected [%d] but has [%d]", callId, call.id);
                return;
            }
        }
        if (call == null) {
            // only a creation event may start a new call
            if (event != 24832) {
                LOG.warn("A [call] must exist");
                return;
            }
            call = new Call(rtcc, this, Call.CallDriver.DEFAULT, callId, extraData);
        }
        switch (event) {
            case 24832:
                call.onCreated(callId, callStatus, extraData);
                break;
            case 28928:
                // For event 28928, the three recording statuses return here and never reach
                // call.onStatusUpdate; every other status does.
                switch (callStatus) {
                    // recording statuses go to the recording module only
                    case 29088:
                    case 29089:
                    case 29104:
                        call.participantManager.media.onRecordingEvent(callStatus);
                        return;
                }
                call.onStatusUpdate(callStatus);
                break;
            case 29440:
                // For event 29440 the extraData string is passed on as the SIP id; events not
                // listed here are ignored.
                call.setSipId(extraData);
                break;
            default:
                break;
        }
    }

    void onShareEvent(int event, int status) {
        if (!StateGuard.checkCall(LOG, call)) return;
        switch (event) {
            // Event 37635 turns the flag on and 37636 turns it off. Status 37377 drives sending,
            // 37378 receiving and 37379 both; other statuses and events change nothing.
            case 37635:
            case 37636:
                boolean on = event == 37635;
                switch (status) {
                    case 37377:
                        call.screenshareModule.setSending(on);
                        break;
                    case 37378:
                        call.screenshareModule.setReceiving(on);
                        break;
                    case 37379:
                        call.screenshareModule.setReceiving(on);
                        call.screenshareModule.setSending(on);
                        break;
                }
                break;
        }
    }

    void setAudioStarted(boolean started) {
        // started chooses between onStart and onStop on the audio module; with no current call
        // nothing happens.
        if (!StateGuard.checkCall(LOG, call)) return;
        if (started) {
            call.audioModule.onStart();
        } else {
            call.audioModule.onStop();
        }
    }

    void setAudioFrameSize(int frameSize) {
        if (!StateGuard.checkCall(LOG, call)) return;
        call.audioModule.setFrameSize(frameSize);
    }

    void dispatchPointer(float x, float y, int flags) {
        // Pointer coordinates and flags go to the screenshare module unchanged.
        if (!StateGuard.checkCall(LOG, call)) return;
        call.screenshareModule.dispatchPointer(x, y, flags);
    }

    // Checks run in a fixed order: null arguments and a null mpid throw, then connection, meeting
    // point state and permission to call are checked, and a failing check just returns.
    private void createByMeetingPoint(MeetingPoint meetingPoint, Call.CallParameters parameters) {
        LOG.debug("create(mp=%s, parameters=%s)", meetingPoint, parameters);
        if (meetingPoint == null) {
            throw ErrorFactory.nullArgument("[mp] must not be null");
        }
        String mpid = meetingPoint.getMpid();
        if (mpid == null) {
            throw ErrorFactory.nullArgument("[mpid] must not be null");
        }
        if (parameters == null) {
            throw ErrorFactory.nullArgument("[parameters] must not be null");
        }
        if (!StateGuard.checkRtccStatus(LOG, rtcc, Rtcc.Status.CONNECTED)) {
            return;
        }
        // Only a meeting point in the CREATED or HOSTED state can be joined.
        if (!StateGuard.checkMeetingPointState(LOG, meetingPoint, MeetingPoint.MeetingState.CREATED, MeetingPoint.MeetingState.HOSTED)) {
            return;
        }
        if (!StateGuard.checkCanCall(LOG, rtcc)) {
            return;
        }
        // A locked meeting point is joined as CONFERENCE_HOST through createHost, and an unlocked
        // one as CONFERENCE_ATTENDEE through createAttendee.
        if (meetingPoint.isLocked()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("call(mpid=%s, parameters=%s) as host", mpid, parameters);
            }
            call = new Call(rtcc, this, Call.CallDriver.DEFAULT, mpid, Call.CallType.CONFERENCE_HOST, parameters);
            if (!nativeApi.createHost(mpid)) {
                // When native creation returns false, the new call still stays in call and gets
                // status 28993 through onStatusUpdate, the same entry used by event 28928.
                call.onStatusUpdate(28993);
            }
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("call(mpid=%s, parameters=%s) as attendee", mpid, parameters);
            }
            call = new Call(rtcc, this, Call.CallDriver.DEFAULT, mpid, Call.CallType.CONFERENCE_ATTENDEE, parameters);
            if (!nativeApi.createAttendee(mpid)) {
                call.onStatusUpdate(28993);
            }
        }
    }

    // A user must be present, as in createByUid, but there is no uid to validate. The call uses
    // the fixed id "mirroring", the type CONFERENCE_HOST, and the native result is ignored.
    private void createMirroring(Call.CallParameters parameters) {
        LOG.debug("mirroring(parameters=%s)", parameters);
        if (parameters == null) {
            throw ErrorFactory.nullArgument("[parameters] must not be null");
        }
        User user = rtcc.user();
        if (user == null) {
            return;
        }
        if (!StateGuard.checkRtccStatus(LOG, rtcc, Rtcc.Status.CONNECTED)) {
            return;
        }
        if (!StateGuard.checkCanCall(LOG, rtcc)) {
            return;
        }
        String mirroringId = "mirroring";
        call = new Call(rtcc, this, Call.CallDriver.DEFAULT, mirroringId, Call.CallType.CONFERENCE_HOST, parameters);
        nativeApi.createMirroring();
    }

    void clearCall() {
        // After this, the guarded callbacks do nothing, and onCallEvent accepts only the creation
        // event 24832.
        call = null;
    }

    // on is true only for 37424. Status 37377 starts, 37378 sets active and 37379 restarts;
    // other events and statuses are ignored.
    void onVideoEvent(int event, int status) {
        if (!StateGuard.checkCall(LOG, call)) return;
        if (event == 37424 || event == 37440) {
            boolean on = event == 37424;
            switch (status) {
                case 37377:
                    call.videoModule.onStarted(on);
                    break;
                case 37378:
                    call.videoModule.setActive(on);
                    break;
                case 37379:
                    call.videoModule.onRestarted(on);
            }
        }
    }

    void setAudioSampleRate(int sampleRate) {
        // The sample rate goes to the audio module unchanged; with no current call it is dropped.
        if (!StateGuard.checkCall(LOG, call)) return;
        call.audioModule.setSampleRate(sampleRate);
    }
}
