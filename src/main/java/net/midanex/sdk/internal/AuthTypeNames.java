package net.midanex.sdk.internal;

/**
 * Names for logs of the device kinds a user authenticates with (SystemUtils.Device.getAuthType);
 * other values are given in hex.
 */
public final class AuthTypeNames {

    private AuthTypeNames() {
    }

    public static String nameOf(int value) {
        switch (value) {
            case SystemUtils.Device.AUTH_TYPE_PHONE:
                return "PHONE";
            case SystemUtils.Device.AUTH_TYPE_TABLET:
                return "TABLET";
            default:
                return Integer.toHexString(value);
        }
    }
}
