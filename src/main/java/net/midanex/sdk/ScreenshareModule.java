/*
 * Holds the screenshare state of one call and connects it to an app-supplied producer, consumer
 * and pointer receiver. setSending and setReceiving report state changes. Each acts only when its
 * flag actually flips: it notifies the bound producer or consumer, starts or stops remote frame
 * fetching, and posts a ScreenshareEvent carrying both flags. start() and stop() send share
 * controls through the call driver, after checking that the Rtcc is CONNECTED and the call is
 * ACTIVE. Pointer positions go out through PointerSink and come back in through dispatchPointer.
 * After teardown() the state setters and dispatchPointer are ignored, and the setters and senders
 * do nothing.
 */
package net.midanex.sdk;

import static net.midanex.sdk.internal.StateGuard.checkCallStatus;
import static net.midanex.sdk.internal.StateGuard.checkRtccStatus;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import net.midanex.sdk.camera.LeveledLogger;
import net.midanex.sdk.event.call.ScreenshareEvent;

public class ScreenshareModule {
    private static final LeveledLogger LOG = LeveledLogger.forCategory(LeveledLogger.LogCategory.SCREEN_SHARE);

    /**
     * Receives pointer positions that arrive through dispatchPointer.
     */
    public interface PointerReceiver {
        void onPointer(float x, float y, int flags);
    }

    public enum Resolution {
        QVGA(320, 240),
        VGA(640, 480),
        HD_720(1280, 720),
        HD_1080(1920, 1080),;

        public final int width;
        public final int height;

        Resolution(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private final Rtcc rtcc;
    private final Call call;
    private final PointerSink sink;
    private final FrameFetcher fetcher;
    /**
     * One-way flag set by teardown(); checked first by the state setters, the binders and the
     * senders.
     */
    private boolean tornDown;

    /**
     * Changed only through compareAndSet in the synchronized setters; the getters read them
     * without locking.
     */
    private final AtomicBoolean sending = new AtomicBoolean(false);
    private final AtomicBoolean receiving = new AtomicBoolean(false);
    /**
     * Weak references do not keep the app's objects alive; the caller must hold them strongly, or
     * callbacks stop once they are collected.
     */
    private WeakReference<ScreenshareProducer> producer = new WeakReference<>(null);
    private WeakReference<FrameConsumer> consumer = new WeakReference<>(null);
    private WeakReference<PointerReceiver> pointerReceiver = new WeakReference<>(null);

    ScreenshareModule(Rtcc rtcc, Call call, PointerSink sink, FrameFetcher fetcher) {
        this.rtcc = rtcc;
        this.call = call;
        this.sink = sink;
        this.fetcher = fetcher;
    }

    private boolean checkNotTornDown() {
        if (tornDown) {
            LOG.info("ScreenshareModule must not be [teardown]");
            return false;
        }

        return true;
    }

    /**
     * Stops a started consumer before unbinding it, then clears the reference so it gets no
     * further callbacks.
     */
    private void unbindConsumer() {
        FrameConsumer consumer = this.consumer.get();

        if (consumer != null) {
            if (consumer.isStarted()) {
                consumer.onStop();
            }

            consumer.onUnbind();
            this.consumer.clear();
        }
    }

    private void unbindProducer() {
        ScreenshareProducer producer = this.producer.get();

        if (producer != null) {
            if (producer.isStarted()) {
                producer.onStop();
            }

            producer.onUnbind();
            this.producer.clear();
        }
    }

    /**
     * Called with the remote receive state. Only a real change of value runs the fetcher and posts
     * an event.
     */
    @SuppressWarnings("WeakerAccess")
    synchronized void setReceiving(boolean receiving) {
        if (tornDown) {
            return;
        } else if (!this.receiving.compareAndSet(!receiving, receiving)) {
            return;
        }

        // The fetcher is switched before the consumer hears of it, so frames can flow when onStart
        // runs.
        if (receiving) {
            fetcher.startShareFetch();
        } else {
            fetcher.stopShareFetch();
        }

        FrameConsumer consumer = this.consumer.get();

        if (consumer != null) {
            if (receiving) {
                consumer.onStart();
            } else {
                consumer.onStop();
            }
        }
        // When receiving stops, the cached frame is discarded, whether a consumer is bound or not.
        // A consumer bound later cannot then replay a frame from the previous share.
        if (!receiving) {
            call.frameSource.shareCache.teardown();
        }

        // The event reports both flags, so listeners get the full state whichever one changed.
        rtcc.bus.post(new ScreenshareEvent(call, sending.get(), this.receiving.get()));
    }


    @SuppressWarnings("WeakerAccess")
    synchronized void setSending(boolean sending) {
        if (tornDown) {
            return;
        } else if (!this.sending.compareAndSet(!sending, sending)) {
            return;
        }

        ScreenshareProducer producer = this.producer.get();

        if (producer != null) {
            if (sending) {
                producer.onStart();
            } else {
                producer.onStop();
            }
        }

        // Posted whether or not a producer is bound.
        rtcc.bus.post(new ScreenshareEvent(call, this.sending.get(), receiving.get()));
    }

    public boolean isSending() {
        return sending.get();
    }

    public boolean isReceiving() {
        return receiving.get();
    }

    public ScreenshareProducer getProducer() {
        return producer.get();
    }

    public void releaseConsumer() {
        LOG.debug("releaseConsumer()");
        unbindConsumer();
    }

    public void releaseProducer() {
        LOG.debug("releaseProducer()");
        unbindProducer();
    }

    public void releasePointerReceiver() {
        LOG.debug("releasePointerReceiver()");
        pointerReceiver.clear();
    }

    public void setProducer(ScreenshareProducer producer) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("producer(%s)", String.valueOf(producer));
        }

        if (!checkNotTornDown()) {
            return;
        } else if (this.producer.get() == producer) {
            return;
        }

        // The previous producer is always unbound first; passing null therefore just clears the
        // binding.
        unbindProducer();

        if (producer == null) {
            return;
        }

        // The producer gets the call's share sink to push frames into, and is started at once if
        // sharing is already under way.
        producer.onBind(call, call.shareSink);

        if (sending.get()) {
            producer.onStart();
        }

        // Stored only after the callbacks, so getProducer returns it once it is fully bound.
        this.producer = new WeakReference<>(producer);
    }

    public void pointerReceiver(PointerReceiver pointerReceiver) {
        LOG.debug("pointerReceiver(%s)", String.valueOf(pointerReceiver));
        // Replaces any earlier receiver and, unlike the other binders, does not check tornDown.
        this.pointerReceiver = new WeakReference<>(pointerReceiver);
    }

    public void start() {
        LOG.debug("start()");

        if (!checkNotTornDown()) {
            return;
        } else if (!checkRtccStatus(LOG, rtcc, Rtcc.Status.CONNECTED)) {
            return;
        } else if (!checkCallStatus(LOG, call, Call.CallStatus.ACTIVE)) {
            return;
        }

        // These two checks only log; STARTSHARE is sent regardless.
        if (receiving.get()) {
            LOG.info("Call must not be [receiving] screenshare");
        }

        if (sending.get()) {
            LOG.info("Call is already [sending] screenshare");
        }

        call.driver.sendCallControl(Call.CallControl.STARTSHARE, call.id);
    }

    public void stop() {
        LOG.debug("stop()");

        if (!checkNotTornDown()) {
            return;
        } else if (!checkRtccStatus(LOG, rtcc, Rtcc.Status.CONNECTED)) {
            return;
        } else if (!checkCallStatus(LOG, call, Call.CallStatus.ACTIVE)) {
            return;
        } else if (!sending.get()) {
            // Only logs when not sending; STOPSHARE is still sent.
            LOG.info("Call must be [sending] screenshare");
        }

        call.driver.sendCallControl(Call.CallControl.STOPSHARE, call.id);
    }

    public FrameConsumer getConsumer() {
        return consumer.get();
    }

    public void setConsumer(FrameConsumer consumer) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("consumer(%s)", String.valueOf(consumer));
        }

        if (!checkNotTornDown()) {
            return;
        } else if (this.consumer.get() == consumer) {
            return;
        }

        unbindConsumer();

        if (consumer == null) {
            return;
        }

        consumer.onBind(call);

        // A consumer bound mid-share is started and handed the last cached frame, so it can show
        // an image before the next one arrives.
        if (receiving.get()) {
            consumer.onStart();
            Frame cachedFrame = call.frameSource.shareCache.lastFrame();

            if (cachedFrame != null) {
                consumer.onFrame(cachedFrame);
            }
        }

        this.consumer = new WeakReference<>(consumer);
    }

    void teardown() {
        // The flag is set before unbinding, so state callbacks arriving during teardown are
        // ignored.
        this.tornDown = true;
        unbindConsumer();
        unbindProducer();
    }

    void dispatchPointer(float x, float y, int flags) {
        if (tornDown) {
            return;
        }

        // The pointer is dropped when no receiver is bound or the old one was collected.
        PointerReceiver receiver = pointerReceiver.get();

        if (receiver != null) {
            receiver.onPointer(x, y, flags);
        }
    }

    @SuppressWarnings("unused")
    public void sendPointer(float x, float y, int flags) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("sendPointer(x=%f, y=%f, flag=%d)", x, y, flags);
        }

        if (!checkNotTornDown()) {
            return;
        } else if (!checkRtccStatus(LOG, rtcc, Rtcc.Status.CONNECTED)) {
            return;
        } else if (!checkCallStatus(LOG, call, Call.CallStatus.ACTIVE)) {
            return;
        } else if (x != -1 && (x > 1 || x < 0)) {
            LOG.error("[x] must be in the range [-1 | 0 -> 1] but was " + x);
            return;
        } else if (y != -1 && (y > 1 || y < 0)) {
            LOG.error("[y] must be in the range [-1 | 0 -> 1] but was " + y);
            return;
        } else if (flags > 15 || flags < 0) {
            LOG.error("[flag] must be in the range [0 -> 15] but was " + flags);
            return;
        }

        sink.send(x, y, flags);
    }

    interface PointerSink {
        void send(float x, float y, int flags);

        PointerSink DEFAULT = new PointerSink() {
            @Override public void send(final float x, final float y, final int flags) {
                // The native call is run on the call driver's executor rather than on the caller's
                // thread.
                Call.CallDriver.DEFAULT.getExecutor().execute(new Runnable() {
                    @Override public void run() {
                        Jni.nSendSharePointer(x, y, flags);
                    }
                });
            }
        };
    }
}
