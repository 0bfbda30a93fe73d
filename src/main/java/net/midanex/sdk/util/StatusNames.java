/*
 * A switch with no state maps call status codes to log labels; the three ENDED codes share 0x714x
 * and differ only in the last digit.
 */
package net.midanex.sdk.util;

/**
 * Names for logs of the call status codes; other values are given in hex.
 */
public final class StatusNames {

    private StatusNames() {
    }

    public static String nameOf(int value) {
        switch (value) {
            case 0x7120:
                return "RINGING";
            case 0x7130:
                return "WAIT";
            case 0x7131:
                return "ACTIVE_WEBRTC";
            case 0x7132:
                return "ACTIVE_DRIVER";
            case 0x7140:
                return "ENDED_REMOTE";
            case 0x7141:
                return "ENDED_LOCAL";
            case 0x7142:
                return "ENDED_DEAD_PARTY";
            case 0x7150:
                return "PROCEEDING";
            case 0x71A0:
                return "RECORDING_STARTED";
            case 0x71A1:
                return "RECORDING_PAUSED";
            case 0x71B0:
                return "RECORDING_STOPPED";
            // Unlisted codes fall back to lowercase hex with no prefix, so 0x7143 logs as "7143"
            // and 0x71A2 as "71a2".
            default:
                return Integer.toHexString(value);
        }
    }
}
