/*
 * A single switch with no state turns control notification codes into log labels; the known codes
 * run 1 to 10 with no gaps.
 */
package net.midanex.sdk.internal;

/**
 * Names for logs of the meeting point control notifications; other values are given in hex.
 */
public final class MeetingPointControlNames {

    private MeetingPointControlNames() {
    }

    public static String nameOf(int value) {
        switch (value) {
            case 1:
                return "HOSTED";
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
                return "LOCKED";
            case 9:
                return "AUTO_ACCEPT";
            case 10:
                return "DEFAULT";
            // Any code outside 1 to 10 ends up here: 0 logs as "0", 11 as "b", -1 as "ffffffff".
            default:
                return Integer.toHexString(value);
        }
    }
}
