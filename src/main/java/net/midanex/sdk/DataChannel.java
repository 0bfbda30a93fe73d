/*
 * Sends application data over the Rtcc connection and turns native data-channel callbacks into
 * events on rtcc.bus. Outgoing payloads must be a String or byte[] of at most 1536 bytes.
 * sendToUid and sendAck target one uid and need a connected, registered user, while sendInBand2
 * needs an active current call. Data that passes the checks goes to nativeApi, whose DEFAULT
 * queues the Jni call on one background thread and reports success at once. Incoming data arrives
 * through the synchronized on* methods, and each of them posts one event.
 */
package net.midanex.sdk;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.midanex.sdk.camera.LeveledLogger;
import net.midanex.sdk.camera.ValidationPattern;
import net.midanex.sdk.event.datachannel.DataChannelAckEvent;
import net.midanex.sdk.event.datachannel.DataChannelInBandEvent;
import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;
import net.midanex.sdk.internal.ErrorFactory;
import net.midanex.sdk.util.StateGuard;

public class DataChannel {

    private static final LeveledLogger LOG = LeveledLogger.forCategory(LeveledLogger.LogCategory.DATA_CHANNEL);
    /**
     * A shared zero-length result for toBytes when the payload is neither a String nor a byte
     * array.
     */
    private static final byte[] emptyBytes = new byte[0];
    private final Rtcc rtcc;
    private final DataChannelNative nativeApi;

    interface DataChannelNative {
        boolean sendOutOfBandNative(byte[] payload, int id, String uid);

        boolean sendInBandNative(byte[] payload);

        boolean ackNative(String uid, int id, int flag);

        DataChannelNative DEFAULT = new DataChannelNative() {
            // A single thread, so native sends and acks run one at a time in the order they were
            // queued, off the caller's thread.
            private final ExecutorService executor = Executors.newSingleThreadExecutor();

            @Override
            public boolean sendOutOfBandNative(final byte[] bytes, final int id, final String uid) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        Jni.nDataChannelSendOutOfBand(bytes, id, uid);
                    }
                });
                // Returns true as soon as the task is queued; the result of the Jni call is not
                // reported back.
                return true;
            }

            @Override
            public boolean sendInBandNative(final byte[] bytes) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        Jni.nDataChannelSendInBand(bytes);
                    }
                });
                return true;
            }

            @Override
            public boolean ackNative(final String uid, final int id, final int flag) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        Jni.nDataChannelAck(uid, id, flag);
                    }
                });
                return true;
            }
        };
    }

    DataChannel(Rtcc rtcc, DataChannelNative nativeApi) {
        this.rtcc = rtcc;
        this.nativeApi = nativeApi;
    }

    private static boolean isPayloadType(Object payload) {
        return payload instanceof String || payload instanceof byte[];
    }

    /**
     * A String is encoded with the platform default charset, so its byte length can exceed its
     * character count.
     */
    static byte[] toBytes(Object payload) {
        return payload instanceof String ? ((String) payload).getBytes() : payload instanceof byte[] ? (byte[]) payload : emptyBytes;
    }

    /**
     * Used only to build debug text. A null payload gives null, and a byte array is decoded with
     * the default charset.
     */
    static String toText(Object payload) {
        if (payload == null) return null;
        return payload instanceof byte[] ? new String((byte[]) payload) : String.valueOf(payload);
    }

    /**
     * synchronized on this channel, so the three native callbacks post their events one at a time.
     */
    synchronized void onOutOfBand(int id, String uid, byte[] payload) {
        rtcc.bus.post(new DataChannelOutOfBandEvent(this, id, uid, payload));
    }

    synchronized void onInBand(byte[] payload) {
        rtcc.bus.post(new DataChannelInBandEvent(this, payload));
    }

    synchronized void onAck(int id, int flag, String uid) {
        rtcc.bus.post(new DataChannelAckEvent(this, id, flag, uid));
    }

    /**
     * Argument problems throw an exception, while connection or registration problems return
     * false. A true result means only that the send was handed to nativeApi.
     */
    public boolean sendToUid(Object payload, int id, String uid) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("send(payload=%s, id=%d, uid=%s)", toText(payload), id, uid);
        }
        if (payload == null) {
            throw ErrorFactory.nullArgument("[payload] must not be null");
        }
        if (!isPayloadType(payload)) {
            throw ErrorFactory.illegalArgument("[payload] type must be String or String[]");
        }
        byte[] payloadBytes = toBytes(payload);
        // The limit applies to the encoded bytes: 1536 bytes pass and 1537 throw.
        if (payloadBytes.length > 1536) {
            throw ErrorFactory.illegalArgument(String.format(Locale.US, "[payload] length must be in range [0 - %d] but is [%d]", 1536, payloadBytes.length));
        }
        if (uid == null) {
            throw ErrorFactory.nullArgument("[uid] must not be null");
        }
        if (!ValidationPattern.UID.matches(uid)) {
            throw ErrorFactory.illegalArgument(String.format("[uid] must be [%s] but is [%s]", ValidationPattern.UID, uid));
        }
        if (!StateGuard.checkRtccStatus(LOG, rtcc, Rtcc.Status.CONNECTED)) {
            return false;
        }
        // The user must be REGISTERED; a missing user is left to StateGuard to handle.
        if (!StateGuard.checkRegistration(LOG, rtcc.user(), User.RegistrationState.REGISTERED)) {
            return false;
        }
        return nativeApi.sendOutOfBandNative(payloadBytes, id, uid);
    }

    /**
     * No uid is needed here, but Rtcc must be connected, a call must be current, and its status
     * must be ACTIVE.
     */
    public boolean sendInBand2(Object payload) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("sendInBand(payload=%s)", toText(payload));
        }
        if (payload == null) {
            throw ErrorFactory.nullArgument("[payload] must not be null");
        }
        if (!isPayloadType(payload)) {
            throw ErrorFactory.illegalArgument("[payload] type must be String or String[]");
        }
        byte[] payloadBytes = toBytes(payload);
        if (payloadBytes.length > 1536) {
            throw ErrorFactory.illegalArgument(String.format(Locale.US, "[payload] length must be in range [0 - %d] but is [%d]", 1536, payloadBytes.length));
        }
        if (!StateGuard.checkRtccStatus(LOG, rtcc, Rtcc.Status.CONNECTED)) {
            return false;
        }
        // The call is read before checkInCall, so checkCallStatus receives whatever call the
        // controller held at that moment.
        Call call = rtcc.call().getCall();
        if (!StateGuard.checkInCall(LOG, rtcc)) {
            return false;
        }
        if (!StateGuard.checkCallStatus(LOG, call, Call.CallStatus.ACTIVE)) {
            return false;
        }
        return nativeApi.sendInBandNative(payloadBytes);
    }

    /**
     * The uid is checked like in sendToUid, and flag must fit in one unsigned byte.
     */
    public boolean sendAck(String uid, int id, int flag) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("ack(uid=%s, id=%d, flag=%d)", uid, id, flag);
        }
        if (uid == null) {
            throw ErrorFactory.nullArgument("[uid] must not be null");
        }
        if (!ValidationPattern.UID.matches(uid)) {
            throw ErrorFactory.illegalArgument(String.format("[uid] must be [%s] but is [%s]", ValidationPattern.UID, uid));
        }
        // For example, 255 passes, while 256 or -1 throw.
        if (flag > 255 || flag < 0) {
            throw ErrorFactory.illegalArgument(String.format(Locale.ENGLISH, "[flag] must be in range [0 - 255] but is [%d]", flag));
        }
        if (!StateGuard.checkRtccStatus(LOG, rtcc, Rtcc.Status.CONNECTED)) {
            return false;
        }
        if (!StateGuard.checkRegistration(LOG, rtcc.user(), User.RegistrationState.REGISTERED)) {
            return false;
        }
        return nativeApi.ackNative(uid, id, flag);
    }

}
