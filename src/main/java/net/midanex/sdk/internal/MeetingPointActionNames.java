package net.midanex.sdk.internal;

/**
 * Names for logs of the meeting point control actions that failed; other values are given in hex.
 */
public final class MeetingPointActionNames {

    private MeetingPointActionNames() {
    }

    public static String nameOf(int value) {
        switch (value) {
            case 1:
                return "HOST";
            case 2:
                return "ACCEPT";
            case 3:
                return "DENY";
            case 4:
                return "CANCEL";
            case 5:
                return "STOP";
            case 6:
                return "JOIN";
            case 7:
                return "INVITE";
            case 8:
                return "LOCK";
            case 9:
                return "LOCK";
            case 10:
                return "LOCK";
            default:
                return Integer.toHexString(value);
        }
    }
}
