package net.midanex.sdk.internal;

/**
 * Names for logs of the meeting point services; other values are given in hex.
 */
public final class MeetingPointCmdNames {

    private MeetingPointCmdNames() {
    }

    public static String nameOf(int value) {
        switch (value) {
            case 0x3000:
                return "DATA";
            case 0x3010:
                return "CONTROL";
            default:
                return Integer.toHexString(value);
        }
    }
}
