package net.midanex.sdk.internal;

/**
 * Names for logs of the group id of a created call; other group ids are given in hex.
 */
public final class CallParamNames {

    private CallParamNames() {
    }

    public static String nameOf(int value) {
        switch (value) {
            case 0xFFFF:
                return "NO_GROUP";
            default:
                return Integer.toHexString(value);
        }
    }
}
