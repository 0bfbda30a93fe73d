/*
 * Static lookup with no state, so nameOf can be called from any thread; unknown codes still give a
 * stable, non-null label.
 */
package net.midanex.sdk.internal;

/**
 * Names for logs of the connection events; other values are given in hex.
 */
public final class EventParamNames {

    private EventParamNames() {
    }

    public static String nameOf(int value) {
        switch (value) {
            case 0x1110:
                return "NETWORK_LOST";
            case 0x1120:
                return "USER_BOUND";
            case 0x1150:
                return "RETRY";
            case 0x11A7:
                return "AUTHENTICATE";
            case 0x11C0:
                return "CONNECTED";
            case 0x11C1:
                return "DISCONNECT_REQUESTED";
            default:
                // Integer.toHexString prints lowercase digits with no 0x prefix and treats
                // negatives as unsigned, so 0x11A8 logs as "11a8" and -1 as "ffffffff".
                return Integer.toHexString(value);
        }
    }
}
