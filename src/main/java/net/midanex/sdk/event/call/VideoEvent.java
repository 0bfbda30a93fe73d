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
     * @return whether video flows either way.
     */
    public boolean isActive() {
        return sending || receiving;
    }

    @Override
    public String toString() {
        return "VideoEvent{call=" + call.getId() + ", sending=" + sending + ", receiving=" + receiving + '}';
    }
}
