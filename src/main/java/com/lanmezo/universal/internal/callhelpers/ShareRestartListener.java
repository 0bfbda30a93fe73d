package com.lanmezo.universal.internal.callhelpers;

import com.lanmezo.universal.UniversalSdk;

import java.lang.ref.WeakReference;

import net.midanex.sdk.AudioControl;
import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.call.ScreenshareEvent;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.eventbus.Subscribe;

/**
 * Waits for the next screenshare event and restarts video if screenshare has stopped.
 */
public class ShareRestartListener {

    /**
     * Weak so a pending listener never keeps an ended call alive; a collected call reads as null
     * and fails the identity check.
     */
    private final WeakReference<Call> callRef;

    public ShareRestartListener(Call call) {
        callRef = new WeakReference<>(call);
    }

    private void unregister() {
        Rtcc.instance().bus().unregister(this);
    }

    /**
     * Drops the listener when its call ends, in case no screenshare event ever arrives.
     */
    @Subscribe
    public void onCallStatusEvent(StatusEvent event) {
        if (event.getStatus() == Call.CallStatus.ENDED) {
            unregister();
        }
    }

    @Subscribe
    public void onScreenshareEvent(ScreenshareEvent event) {
        // 1. Unregister
        unregister();
        // One-shot: unregistering has already happened, so any screenshare event consumes the
        // listener, even one for another call or one that restarts nothing.
        Call call = event.getCall();
        AudioControl audio = call.getAudioControl();

        // 2. Ensure same call
        if (call != callRef.get()) {
            return;
        }

        // 3. Ensure connected
        if (call.getStatus() != Call.CallStatus.ACTIVE) {
            return;
        }

        // 4. Ensure screenshare is not active
        if (event.isActive()) {
            return;
        }

        // 5. Ensure video is not sending
        if (audio.isStarted()){
            return;
        }

        // Restart video
        UniversalSdk.getLogger().info("DelayedStopShareRestartVideo restarting video");
        audio.restartVideo();
    }
}
