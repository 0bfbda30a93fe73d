package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * Posted when the call starts or stops sending or receiving video.
 */
public final class VideoEvent extends CallEvent {
    private final boolean sending;
    private final boolean receiving;

    public VideoEvent(Call call, boolean sending, boolean receiving) {
        super(call);
        this.sending = sending;
        this.receiving = receiving;
    }

    /**
     * @return whether the local video is on, that is sent.
     */
    public boolean isEnabled() {
        return sending;
    }

    /**
     * @return whether the local video runs; the remote video does not count, so a stopped local
     * video lets a screen share take over while the other side still sends.
     */
    public boolean isActive() {
        return sending;
    }

    @Override
    public String toString() {
        return "VideoEvent{call=" + call.getId() + ", sending=" + sending + ", receiving=" + receiving + '}';
    }
}
