package net.midanex.sdk.internal;

/**
 * Names for logs of the user registration states; other values are given in hex.
 */
public final class RegistrationStatusNames {

    private RegistrationStatusNames() {
    }

    public static String nameOf(int value) {
        switch (value) {
            case 0:
                return "NOT_REGISTERED";
            case 1:
                return "REGISTERED";
            case 2:
                return "REGISTERED_AGAIN";
            default:
                return Integer.toHexString(value);
        }
    }
}
