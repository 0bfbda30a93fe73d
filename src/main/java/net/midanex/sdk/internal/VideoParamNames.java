package net.midanex.sdk.internal;

import net.midanex.sdk.AudioControl;

/**
 * Names for logs of the video profile codes, which are the ordinals of
 * {@link AudioControl.VideoProfile}; other values are given in hex.
 */
public final class VideoParamNames {

    private VideoParamNames() {
    }

    public static String nameOf(int value) {
        AudioControl.VideoProfile[] profiles = AudioControl.VideoProfile.values();
        return value >= 0 && value < profiles.length ? profiles[value].name() : Integer.toHexString(value);
    }
}
