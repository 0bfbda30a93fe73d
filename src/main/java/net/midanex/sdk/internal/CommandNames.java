package net.midanex.sdk.internal;

/**
 * Names for logs of the engine commands of the call, video and share callbacks; other values are given in hex.
 */
public final class CommandNames {

    private CommandNames() {
    }

    public static String nameOf(int value) {
        switch (value) {
            case 0x6100:
                return "CALL_CREATED";
            case 0x7100:
                return "CALL_STATUS";
            case 0x7300:
                return "CALL_SIP_ID";
            case 0x9210:
                return "VIDEO_PROFILE";
            case 0x9230:
                return "VIDEO_ON";
            case 0x9240:
                return "VIDEO_OFF";
            case 0x9303:
                return "SHARE_ON";
            case 0x9304:
                return "SHARE_OFF";
            default:
                return Integer.toHexString(value);
        }
    }
}
