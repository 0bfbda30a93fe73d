package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * Posted when the call's microphone (recorder) or player is muted or unmuted.
 */
public final class AudioEvent extends CallEvent {
    private final boolean recorderMuted;
    private final boolean playerMuted;

    public AudioEvent(Call call, boolean recorderMuted, boolean playerMuted) {
        super(call);
        this.recorderMuted = recorderMuted;
        this.playerMuted = playerMuted;
    }

    /**
     * @return whether the microphone is muted.
     */
    public boolean isMuted() {
        return recorderMuted;
    }

    @Override
    public String toString() {
        return "AudioEvent{call=" + call.getId() + ", recorderMuted=" + recorderMuted + ", playerMuted=" + playerMuted + '}';
    }
}
