package net.midanex.sdk.internal;

/**
 * Names for logs of the directions of a video or share change; other values are given in hex.
 */
public final class MediaParamNames {

    private MediaParamNames() {
    }

    public static String nameOf(int value) {
        switch (value) {
            case 0x9201:
                return "SEND";
            case 0x9202:
                return "RECEIVE";
            case 0x9203:
                return "SEND_RECEIVE";
            default:
                return Integer.toHexString(value);
        }
    }
}
