/*
 * Tracks at most one automatic call distribution request at a time. request() and cancel() pass
 * through an AcdBackend, but only after the connection and registration checks succeed. The
 * onQueueUpdated and onReady callbacks fill in the current RequestState and post it on the Rtcc
 * event bus. The shared state field is replaced on every accepted request, and the replaced object
 * is flagged as cancelled. The callbacks create a state when none exists, so updates that arrive
 * without a prior request still produce events.
 */
package net.midanex.sdk;

import net.midanex.sdk.check.StateGuard;
import net.midanex.sdk.event.acd.AcdQueueEvent;
import net.midanex.sdk.event.acd.AcdReadyEvent;
import net.midanex.sdk.camera.LeveledLogger;

public class AcdController {
    private static final LeveledLogger log = LeveledLogger.forCategory(LeveledLogger.LogCategory.ACD);


    /**
     * Indirection over the native request and cancel calls: NATIVE forwards each method unchanged
     * to Jni, and the constructor accepts any implementation.
     */
    public interface AcdBackend {
        AcdBackend NATIVE = new AcdBackend() {
            @Override
            public boolean request(long mask, long callback) {
                return Jni.nAcdRequest(mask, callback);
            }

            @Override
            public boolean cancel() {
                return Jni.nAcdCancel();
            }
        };

        boolean request(long mask, long callback);

        boolean cancel();
    }

    public static class RequestState {
        private boolean cancelled;
        private int index;
        private int length;
        private boolean ready;
        private String uid;

        @Override
        public String toString() {
            return "Request{" +
                    "index=" + index +
                    ", length=" + length +
                    ", cancelled=" + cancelled +
                    ", ready=" + ready +
                    ", uid='" + uid + '\'' +
                    '}';
        }

        public int getIndex() {
            return index;
        }

        public int getLength() {
            return length;
        }

        public boolean isReady() {
            return ready;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    private final Rtcc rtcc;
    private final AcdBackend backend;
    /**
     * Stays null until the first accepted request or callback; releaseCurrent sets it back to
     * null.
     */
    private RequestState state;

    AcdController(Rtcc rtcc, AcdBackend backend) {
        this.rtcc = rtcc;
        this.backend = backend;
    }

    /**
     * Flags the outgoing state as cancelled before dropping it, so code still holding that object
     * can see it was superseded; does nothing when there is no state.
     */
    void releaseCurrent() {
        final RequestState r = this.state;
        if (null != r) {
            r.cancelled = true;
            this.state = null;
        }
    }

    public RequestState getState() {
        return state;
    }

    /**
     * Returns false and leaves the state untouched when the guards fail. Otherwise the new state
     * is installed before the backend call, so it exists even if the backend then returns false.
     */
    public boolean request(long mask, long callback) {
        log.debug("request(mask=%d, value=%d)", mask, callback);

        if (!StateGuard.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) {
            return false;
        }
        if (!StateGuard.checkRegistration(log, rtcc.user(), User.RegistrationState.REGISTERED)) {
            return false;
        }

        releaseCurrent();
        this.state = new RequestState();
        return backend.request(mask, callback);
    }

    public boolean cancel() {
        log.debug("cancel()");

        if (!StateGuard.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) {
            return false;
        }
        if (!StateGuard.checkRegistration(log, rtcc.user(), User.RegistrationState.REGISTERED)) {
            return false;
        }

        // Only flags the state; it stays installed, so a later onQueueUpdated or onReady still
        // writes into this cancelled object.
        if (null != state) {
            state.cancelled = true;
        }
        return backend.cancel();
    }

    /**
     * The index and length are stored as given, with no range check, before the event is posted.
     */
    void onQueueUpdated(int index, int length) {
        if (null == state) {
            state = new RequestState();
        }
        state.index = index;
        state.length = length;
        rtcc.bus().post(new AcdQueueEvent(state));
    }

    /**
     * Marks the state ready and records the uid; a state created here has index and length still
     * at 0.
     */
    void onReady(String uid) {
        if (null == state) {
            state = new RequestState();
        }
        state.ready = true;
        state.uid = uid;
        rtcc.bus().post(new AcdReadyEvent(state));
    }

}
