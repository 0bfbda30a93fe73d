/*
 * Immutable call event carrying the new video profile, typed as AudioControl.VideoProfile; the
 * call and profile are set once in the constructor and toString shows the call by id.
 */
package net.midanex.sdk.event.call;

import net.midanex.sdk.AudioControl;
import net.midanex.sdk.Call;

/**
 * Posted when the engine changes the call's video profile.
 */
public final class VideoProfileEvent extends CallEvent {
    private final AudioControl.VideoProfile profile;

    public VideoProfileEvent(Call call, AudioControl.VideoProfile profile) {
        super(call);
        this.profile = profile;
    }

    public AudioControl.VideoProfile getProfile() {
        return profile;
    }

    @Override
    public String toString() {
        return "VideoProfileEvent{call=" + call.getId() + ", profile=" + profile + '}';
    }
}
