package net.midanex.sdk.internal;

/**
 * Names for logs of the engine event commands; other values are given in hex.
 */
public final class EventCmdNames {

    private EventCmdNames() {
    }

    public static String nameOf(int value) {
        switch (value) {
            case 0x1100:
                return "CONNECTION";
            case 0x1200:
                return "BAD_CREDENTIALS";
            case 0x1500:
                return "LOG";
            default:
                return Integer.toHexString(value);
        }
    }
}
