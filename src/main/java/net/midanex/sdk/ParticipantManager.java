package net.midanex.sdk;

import android.util.SparseArray;

import java.util.Locale;

import net.midanex.sdk.camera.LeveledLogger;
import net.midanex.sdk.event.call.FloorEvent;
import net.midanex.sdk.event.call.ParticipantEvent;
import net.midanex.sdk.event.call.ParticipantsEvent;

/**
 * Holds the remote participants of one call, indexed by id, and the local participant. The local
 * one is updated in place and is not added to participantsById by setParticipants.
 */
public class ParticipantManager {

    private static final LeveledLogger LOG = LeveledLogger.forCategory(LeveledLogger.LogCategory.CONFERENCE);
    Participant firstParticipant;
    final SparseArray<Participant> participantsById = new SparseArray<>();
    /**
     * Always replaced by a new array and never written to after publishing, so each array handed
     * out stays fixed.
     */
    private Participant[] participants = new Participant[0];
    private final Rtcc rtcc;
    private final Call call;
    final RecordingModule media;
    Participant localParticipant;

    interface ParticipantListener {

        ParticipantListener DEFAULT = new ParticipantListener() {
        };
    }

    ParticipantManager(Rtcc rtcc, Call call, ParticipantListener listener) {
        this.rtcc = rtcc;
        this.call = call;
        this.media = new RecordingModule(rtcc, call, RecordingModule.RecordingStarter.DEFAULT);
        // The local participant is host only for a CONFERENCE_HOST call.
        localParticipant = Participant.createSelf(rtcc, call, call.getType() == Call.CallType.CONFERENCE_HOST);
    }

    /**
     * Applies a full participant list from native code. The local id is adopted only once, while
     * it is still -1. A null or empty list changes nothing, so no one is removed. The list must
     * contain the local participant exactly once, because remaining has one slot fewer than the
     * list.
     */
    synchronized void setParticipants(int localId, Participant[] participants) {
        if (localParticipant.participantId == -1) {
            localParticipant.participantId = localId;
        }
        if (participants == null || participants.length == 0) {
            return;
        }
        // ensure that all participants are marked
        // we are also using the marked property to *remove* any stale participants
        int numberOfRemaining = participants.length - 1;
        Participant[] remaining = new Participant[numberOfRemaining];
        boolean allMuted = true;
        boolean allDeafened = true;
        boolean hasAnySendingVideo = false;
        int i = 0;
        for (Participant participant : participants) {
            Participant previous = participantsById.get(participant.participantId);
            if (previous == null) {
                // we have a new participant
                if (participant.participantId == localParticipant.participantId) {
                    // it's self
                    localParticipant.copyFrom(participant);
                    localParticipant.marked = true;
                    allMuted &= localParticipant.muted;
                    allDeafened &= localParticipant.deafened;
                } else {
                    // it's somebody else
                    participant.rtcc = rtcc;
                    participant.call = call;
                    participant.marked = true;
                    participantsById.append(participant.participantId, participant);
                    remaining[i++] = participant;
                    allMuted &= participant.muted;
                    allDeafened &= participant.deafened;
                    hasAnySendingVideo |= participant.isSendingVideo();
                }
            } else {
                // we are updating an existing participant
                previous.updateFrom(participant);
                previous.marked = true;
                remaining[i++] = previous;
                allMuted &= previous.muted;
                allDeafened &= previous.deafened;
                hasAnySendingVideo |= previous.isSendingVideo();
            }
        }
        // any participants left unmarked are stale
        //noinspection ForLoopReplaceableByForEach
        for (int j = 0; j < participantsById.size(); ) {
            Participant participant = participantsById.valueAt(j);
            if (!participant.marked) {
                LOG.debug("Removing participant id:%d uid:%s", participant.participantId, participant.getUid());
                participant.teardown();
                participantsById.remove(participant.participantId);
                // The removed participant's cached video frames are dropped with it.
                call.frameSource.videoCache.remove(participant.participantId);
                continue;
            }
            participant.marked = false;
            j++;
        }
        // publish the new list
        this.participants = remaining;
        // This is null when only the local participant was listed.
        this.firstParticipant = this.participants.length == 0 ? null : this.participants[0];
        rtcc.bus.post(new net.midanex.sdk.event.call.ParticipantsEvent(call, this.participants));
        if (call.videoModule.isActive() != hasAnySendingVideo) {
            call.videoModule.setActive(hasAnySendingVideo);
        }
    }

    public Participant getLocalParticipant() {
        return localParticipant;
    }

    public Participant[] getParticipants() {
        return participants;
    }

    public RecordingModule getMedia() {
        return media;
    }

    /**
     * Tears down the media module and every remote participant, then empties the index. The
     * participants array and localParticipant are left as they are. Synchronized like the
     * updates from native code, which may run on another thread.
     */
    synchronized void release() {
        media.teardown();
        //noinspection ForLoopReplaceableByForEach
        for (int i = 0; i < participantsById.size(); i++) {
            Participant participant = participantsById.valueAt(i);
            participant.teardown();
        }
        participantsById.clear();

        if (firstParticipant != null) {
            firstParticipant = null;
        }
    }

    /**
     * Updates the flags of the local participant or of one remote participant, keeping the display
     * name. An unknown id is ignored. The event and the video switch follow only when update
     * reports a change.
     */
    synchronized void updateParticipant(int participantId, boolean deafened, boolean muted, boolean admin, boolean sendingVideo, boolean talking, boolean locked) {
        Participant participant;
        if (localParticipant.getParticipantId() == participantId) {
            participant = localParticipant;
        } else {
            participant = participantsById.get(participantId);
        }
        if (participant == null) {
            return;
        }
        if (participant.update(participant.displayName, deafened, muted, admin, sendingVideo, talking, locked)) {
            // compute aggregates
            boolean allMuted = localParticipant.muted;
            boolean allDeafened = localParticipant.deafened;
            boolean hasAnySendingVideo = false;
            //noinspection ForLoopReplaceableByForEach
            for (int i = 0; i < participantsById.size(); i++) {
                Participant remote = participantsById.valueAt(i);
                allMuted &= remote.muted;
                allDeafened &= remote.deafened;
                hasAnySendingVideo |= remote.isSendingVideo();
            }
            rtcc.bus.post(new ParticipantEvent(call, participant));
            if (call.videoModule.isActive() != hasAnySendingVideo) {
                call.videoModule.setActive(hasAnySendingVideo);
            }
        }
    }

    /**
     * Reorders the remote list to the floor order. ids must hold every remote id plus the local
     * id: for example, 3 remotes need 4 ids, and the local id is skipped. An unknown id aborts
     * before anything is published, so the previous order stays.
     */
    synchronized void setFloor(int[] ids) {
        if (ids == null || ids.length == 0) {
            LOG.error("Floor invalid");
            return;
        }
        if (participantsById.size() + 1 != ids.length) {
            LOG.error(String.format(Locale.US, "Floor length {%d} mismatch with number of participants in conference {%d}", ids.length, participantsById.size() + 1));
            return;
        }
        int selfId = localParticipant.participantId;
        Participant[] floor = new Participant[ids.length - 1];
        //noinspection ForLoopReplaceableByForEach
        for (int i = 0, j = 0; i < ids.length; i++) {
            if (ids[i] == selfId) {
                continue;
            }
            Participant participant = participantsById.get(ids[i]);
            if (participant == null) {
                LOG.error("Floor contains an unknown participant id:" + ids[i]);
                return;
            }
            floor[j++] = participant;
        }
        this.participants = floor;
        this.firstParticipant = this.participants.length == 0 ? null : this.participants[0];
        rtcc.bus.post(new FloorEvent(call, floor));
    }

    public Participant getFirstParticipant() {
        return firstParticipant;
    }

    /**
     * Returns the remote participant with the given id, or null if there is none.
     */
    public Participant getParticipant(int participantId) {
        return participantsById.get(participantId);
    }

}
