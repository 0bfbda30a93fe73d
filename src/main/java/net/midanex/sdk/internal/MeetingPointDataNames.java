package net.midanex.sdk.internal;

/**
 * Names for logs of the meeting point data notifications; other values are given in hex.
 */
public final class MeetingPointDataNames {

    private MeetingPointDataNames() {
    }

    public static String nameOf(int value) {
        switch (value) {
            case 1:
                return "CREATED";
            case 2:
                return "UPDATED";
            case 3:
                return "URLS";
            case 4:
                return "DELETED";
            case 5:
                return "DETAILS";
            default:
                return Integer.toHexString(value);
        }
    }
}
