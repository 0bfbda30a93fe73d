/*
 * Represents one participant in a call. Instances come from create, createSelf or createTemporary,
 * and an existing participant is refreshed through copyFrom or updateFrom, which both go through
 * update and report whether any attribute changed. update also drives the weakly held video
 * consumer, starting it when video turns on and stopping it and evicting the cached frame when
 * video turns off. Each control method follows the same sequence: it checks liveness, connection,
 * active call status and quality monitor readiness, then queues a ParticipantAction on the call
 * driver's executor. teardown marks the object dead, releases the consumer and drops the rtcc and
 * call references, after which the control methods return early.
 */
package net.midanex.sdk;

import android.text.TextUtils;

import androidx.annotation.Keep;

import net.midanex.sdk.check.StateGuard;
import net.midanex.sdk.camera.LeveledLogger;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class Participant {
    private static final LeveledLogger log = LeveledLogger.forCategory(LeveledLogger.LogCategory.PARTICIPANT);

    /**
     * Each code is the integer passed with the target id to Jni.nSendParticipantControl.
     */
    enum ParticipantAction {
        HANDUP(0x24), HANDDOWN(0x25),
        MUTEALL(0x26), UNMUTEALL(0x27),
        LOCK(0x28), UNLOCK(0x29),
        MUTE(0x2A), UNMUTE(0x2B),
        DEAFEN(0x2C), UNDEAFEN(0x2D),
        KICK(0x2E),
        DEAFENALL(0x33), UNDEAFENALL(0x34),
        LOCK_SPEAKER(0x35), UNLOCK_SPEAKER(0x36);

        private final int code;

        ParticipantAction(int code) {
            this.code = code;
        }
    }

    interface ParticipantActionSender {
        /**
         * send returns immediately and the native call runs later on the call driver's executor,
         * so the caller never learns its outcome.
         */
        ParticipantActionSender DIRECT = new ParticipantActionSender() {
            @Override
            public void send(final ParticipantAction action, final int target) {
                Call.CallDriver.DEFAULT.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        Jni.nSendParticipantControl(action.code, target);
                    }
                });
            }
        };

        void send(ParticipantAction action, int target);
    }

    Rtcc rtcc;
    Call call;
    private String uid;
    String displayName;
    private boolean self;
    private boolean tornDown;
    boolean admin;
    private boolean locked;
    boolean deafened;
    /**
     * Stays -1 for participants built by create or createSelf; only createTemporary sets it in the
     * shown code.
     */
    int participantId = -1;
    /**
     * Atomic so that update can detect an on/off transition with a single compareAndSet.
     */
    final AtomicBoolean sendingVideo = new AtomicBoolean(false);
    public boolean marked;
    /**
     * Held weakly, so this participant does not keep the consumer alive; get() may return null,
     * and every use checks for that.
     */
    WeakReference<ParticipantConsumer> videoConsumerRef = new WeakReference<ParticipantConsumer>(null);
    private final AtomicBoolean talking = new AtomicBoolean(false);
    boolean muted;

    private final ParticipantActionSender actionSender = ParticipantActionSender.DIRECT;

    private Participant() {
    }

    /**
     * Leaves uid null, self false and participantId at -1.
     */
    static Participant create(Rtcc rtcc, Call call, String displayName) {
        Participant participant = new Participant();
        participant.rtcc = rtcc;
        participant.call = call;
        participant.displayName = displayName;

        return participant;
    }

    /**
     * Builds a full attribute snapshot without rtcc or call; it serves as the source for copyFrom
     * or updateFrom.
     */
    @Keep
    protected static Participant createTemporary(int participantId,
                                                 String uid,
                                                 String displayName,
                                                 boolean deafened,
                                                 boolean muted,
                                                 boolean admin,
                                                 boolean sendingVideo,
                                                 boolean talking,
                                                 boolean locked) {
        Participant participant = new Participant();
        participant.participantId = participantId;
        participant.uid = uid;
        participant.displayName = displayName;
        participant.deafened = deafened;
        participant.muted = muted;
        participant.admin = admin;
        participant.sendingVideo.set(sendingVideo);
        participant.talking.set(talking);
        participant.locked = locked;

        return participant;
    }

    /**
     * Control methods call this first, so after teardown they log and do nothing.
     */
    private boolean ensureAlive() {
        if (tornDown) {
            log.info("Participant must not be [teardown]");
            return false;
        }
        return true;
    }

    /**
     * Order matters: the consumer is stopped only if it is started, then unbound, and then warned
     * if it still references a participant. Only after that is the reference cleared. Nothing
     * happens when the reference is empty.
     */
    private void releaseConsumer() {
        ParticipantConsumer consumer = videoConsumerRef.get();
        if (null != consumer) {
            if (consumer.isStarted()) {
                consumer.onStop();
            }
            consumer.onUnbind();
            if (null != consumer.participant()) {
                log.info("The consumer [%s] should release its participant to avoid leak", consumer);
            }
            videoConsumerRef.clear();
        }
    }

    /**
     * Unlike updateFrom, this also copies the uid. Both methods are synchronized on this
     * participant, but update itself is not.
     */
    synchronized void copyFrom(Participant other) {
        uid = other.uid;
        update(other.displayName, other.deafened, other.muted, other.admin, other.sendingVideo.get(), other.talking.get(), other.locked);
    }

    synchronized boolean updateFrom(Participant other) {
        return update(other.displayName, other.deafened, other.muted, other.admin, other.sendingVideo.get(), other.talking.get(), other.locked);
    }

    /**
     * The changed flag is computed before any assignment, because after the assignments every
     * comparison would be equal. Example: if only talking differs, the result is true and only
     * talking changes.
     */
    boolean update(String displayName, boolean deafened, boolean muted, boolean admin, final boolean sendingVideo, boolean talking, boolean locked) {
        final boolean updated = !TextUtils.equals(this.displayName, displayName)
                || this.deafened != deafened
                || this.muted != muted
                || this.admin != admin
                || this.sendingVideo.get() != sendingVideo
                || this.talking.get() != talking
                || this.locked != locked;

        if (!TextUtils.equals(this.displayName, displayName)) {
            this.displayName = displayName;
        }
        if (this.deafened != deafened) {
            this.deafened = deafened;
        }
        if (this.muted != muted) {
            this.muted = muted;
        }
        if (this.admin != admin) {
            this.admin = admin;
        }
        // compareAndSet(!new, new) succeeds only when the value really flips. For example, stored
        // false with new true succeeds and starts the consumer; equal values fail, so the consumer
        // gets no call.
        if (this.sendingVideo.compareAndSet(!sendingVideo, sendingVideo)) {
            ParticipantConsumer consumer = videoConsumerRef.get();
            if (null != consumer) {
                if (this.sendingVideo.get()) {
                    consumer.onStart();
                } else {
                    consumer.onStop();
                    Call currentCall = call;
                    // The cache key is -1 for the quality monitor's first participant and
                    // participantId for everyone else, matching the lookup in setVideoConsumer.
                    currentCall.frameSource.videoCache.remove(this == currentCall.getQualityMonitor().getFirstParticipant() ? -1 : participantId);
                }
            }
        }
        this.talking.set(talking);
        if (this.locked != locked) {
            this.locked = locked;
        }

        return updated;
    }


    /**
     * The flag is set before release, so control methods stop working from here on; rtcc and call
     * are then nulled.
     */
    void teardown() {
        log.debug("teardown(%d)", participantId);

        tornDown = true;
        releaseConsumer();
        call = null;
        rtcc = null;
    }

    /**
     * Setting self blocks setVideoConsumer for this instance; displayName and uid stay null.
     */
    static Participant createSelf(Rtcc rtcc, Call call, boolean admin) {
        Participant participant = new Participant();
        participant.rtcc = rtcc;
        participant.call = call;
        participant.self = true;
        participant.admin = admin;

        return participant;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isAdmin() {
        return admin;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * The already-in-this-state branch only logs and does not return, so the lock or unlock action
     * is still queued. The locked field is not changed here; only update and copyFrom set it.
     */
    public void setLocked(boolean locked) {
        if (log.isDebugEnabled()) {
            log.debug("lock(%b)", locked);
        }

        if (!ensureAlive()) {
            return;
        }
        if (!StateGuard.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) {
            return;
        }
        if (!StateGuard.checkCallStatus(log, call, Call.CallStatus.ACTIVE)) {
            return;
        }
        if (!StateGuard.checkReady(log, call.getQualityMonitor())) {
            return;
        }
        if (this.locked == locked) {
            if (locked) {
                log.info("Participant is already [locked]");
            } else {
                log.info("Participant is not [locked]");
            }
        }
        if (locked) {
            actionSender.send(ParticipantAction.LOCK_SPEAKER, participantId);
        } else {
            actionSender.send(ParticipantAction.UNLOCK_SPEAKER, participantId);
        }
    }

    public boolean isSendingVideo() {
        return sendingVideo.get();
    }

    public ParticipantConsumer getVideoConsumer() {
        return videoConsumerRef.get();
    }

    /**
     * A consumer that is already bound is a no-op. Otherwise the current consumer is released
     * first, and null means detach only. A consumer bound to another participant is detached there
     * through a recursive call with null. Then onBind runs, and if video is already flowing the
     * consumer is started and given the cached frame at once. The reference is stored last.
     */
    public void setVideoConsumer(ParticipantConsumer videoConsumer) {
        if (log.isDebugEnabled()) {
            log.debug("videoConsumer(consumer=%s)", String.valueOf(videoConsumer));
        }

        if (!ensureAlive()) {
            return;
        }

        if (self) {
            log.error("[Myself] can't use [VideoConsumer]");
            return;
        }
        if (videoConsumerRef.get() == videoConsumer) {
            return;
        }
        releaseConsumer();
        if (null == videoConsumer) {
            return;
        }
        Participant participant = videoConsumer.participant();
        if (null != participant) {
            participant.setVideoConsumer(null);
        }
        videoConsumer.onBind(call, this);
        if (videoConsumer.participant() != this) {
            log.info("The consumer [%s] should save the participant [%s]", videoConsumer, this);
        }
        if (sendingVideo.get()) {
            videoConsumer.onStart();
            Call currentCall = call;
            Frame frame = currentCall.frameSource.videoCache.get(this == currentCall.getQualityMonitor().getFirstParticipant() ? -1 : participantId);
            if (null != frame) {
                videoConsumer.onFrame(frame);
            }
        }
        videoConsumerRef = new WeakReference<ParticipantConsumer>(videoConsumer);
    }

    /**
     * Has no liveness check; after teardown the reference is already cleared, so this does
     * nothing.
     */
    public void releaseVideoConsumer() {
        log.debug("releaseVideoConsumer()");

        releaseConsumer();
    }

    public int getParticipantId() {
        return participantId;
    }

    @Override
    public String toString() {
        return "Participant{" +
                ", id=" + participantId +
                ", uid='" + uid + '\'' +
                ", displayName='" + displayName + '\'' +
                ", isAdmin=" + admin +
                ", isSendingVideo=" + sendingVideo +
                ", isTalking=" + talking +
                ", isLocked=" + locked +
                ", isDeafened=" + deafened +
                ", isMuted=" + muted +
                '}';
    }

    /**
     * Runs the same guard sequence as setLocked, then queues KICK targeting this participant's id.
     */
    public void kick() {
        log.debug("kick()");

        if (!ensureAlive()) {
            return;
        }
        if (!StateGuard.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) {
            return;
        }
        if (!StateGuard.checkCallStatus(log, call, Call.CallStatus.ACTIVE)) {
            return;
        }
        if (!StateGuard.checkReady(log, call.getQualityMonitor())) {
            return;
        }

        actionSender.send(ParticipantAction.KICK, participantId);
    }
}
