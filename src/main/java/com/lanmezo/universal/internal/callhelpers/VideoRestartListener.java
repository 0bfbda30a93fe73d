/*
 * Acts as a one-shot bus subscriber that toggleScreenshare registers. The first VideoEvent
 * unregisters it, and it then starts screenshare only if the event's call is the weakly held call,
 * that call is active, the event reports video inactive, and screenshare is not already sending.
 * If the call ends first, the listener unregisters without acting.
 */
package com.lanmezo.universal.internal.callhelpers;

import com.lanmezo.universal.UniversalSdk;

import java.lang.ref.WeakReference;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.call.VideoEvent;
import net.midanex.sdk.eventbus.Subscribe;

/**
 * Registered before video is stopped; restarts screenshare once video has stopped.
 */
public class VideoRestartListener {

    /**
     * Holding the call weakly keeps the bus registration from keeping it alive. Once the call is
     * collected, get() returns null and the same-call check fails.
     */
    private final WeakReference<Call> callRef;

    public VideoRestartListener(Call call) {
        callRef = new WeakReference<>(call);
    }

    private void unregister() {
        Rtcc.instance().bus().unregister(this);
    }

    @Subscribe
    public void onCallStatusEvent(StatusEvent event) {
        if (event.getStatus() == Call.CallStatus.ENDED) {
            unregister();
        }
    }

    @Subscribe
    public void onVideoEvent(VideoEvent event) {
        // 1. Unregister
        unregister();
        Call call = event.getCall();
        ScreenshareModule screenshare = call.getVideoControl();

        // 2. Ensure same call
        if (call != callRef.get()) {
            return;
        }

        // 3. Ensure connected
        if (call.getStatus() != Call.CallStatus.ACTIVE) {
            return;
        }

        // 4. Ensure video is not active
        if (event.isActive()) {
            return;
        }

        // 5. Ensure screenshare is not sending
        if (screenshare.isSending()) {
            return;
        }

        // Restart screenshare
        UniversalSdk.getLogger().info("DelayedStopVideoRestartShare restarting screenshare");
        screenshare.start();
    }
}
