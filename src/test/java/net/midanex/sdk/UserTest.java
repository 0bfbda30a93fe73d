/*
 * Checks User.build against the three builders: valid internal, pin and external identities come
 * back with their fields, each bad field makes build throw IllegalArgumentException, and
 * ValidationPattern accepts null for some patterns but not others.
 */
package net.midanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import net.midanex.sdk.camera.ValidationPattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The identity checks that Rtcc.connect runs through User.build before anything reaches the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class UserTest {

    /**
     * Passes only on IllegalArgumentException; any other exception escapes and fails the test, and
     * a returned user fails with the builder's toString in the message.
     */
    private static void assertRefused(User.UserBuilder<?, ?> builder) {
        try {
            User.build(builder);
            fail("accepted " + builder);
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void buildersAcceptValidIdentities() {
        User.InternalUser internal = User.build(User.internalUserBuilder("App01", "00ff").setDisplayName("Ann Lee"));
        assertEquals("00ff", internal.getToken());
        assertEquals("Ann Lee", internal.getDisplayName());

        User.PinUser pin = User.build(User.pinUserBuilder("App01", "123456"));
        assertEquals("123456", pin.getPin());
        // The random suffix drawn by the builder is itself valid.
        assertTrue(ValidationPattern.SUFFIX.matches(pin.getSuffix()));

        User.ExternalUser external = User.build(User.externalUserBuilder("App01", "agent@site").setSuffix("s1"));
        assertEquals("agent@site", external.getUid());
        assertEquals("s1", external.getSuffix());
    }

    @Test
    public void buildersRefuseInvalidFields() {
        // The literal app id YOUR_APP_ID is refused while App01 passes elsewhere; the pin is
        // refused at 5 and 7 digits, while the 6-digit pin above is accepted.
        assertRefused(User.internalUserBuilder("YOUR_APP_ID", "00ff"));
        assertRefused(User.internalUserBuilder("App01", "not-hex"));
        assertRefused(User.internalUserBuilder("App01", "00ff").setDisplayName("<b>"));
        assertRefused(User.pinUserBuilder("App01", "12345"));
        assertRefused(User.pinUserBuilder("App01", "1234567"));
        assertRefused(User.pinUserBuilder("App01", "123456").setSuffix(""));
        assertRefused(User.externalUserBuilder("App01", "a b c"));
        assertRefused(User.externalUserBuilder("App01", "ab"));
    }

    @Test
    public void onlyNullablePatternsAcceptNull() {
        assertTrue(ValidationPattern.DISPLAY_NAME.matches(null));
        assertFalse(ValidationPattern.UID.matches(null));
        // The length bound shows in these two cases: 30 characters (three groups of ten) match,
        // and 29 do not.
        assertTrue(ValidationPattern.MPID.matches("abcdefghij0123456789ABCDEFGHIJ"));
        assertFalse(ValidationPattern.MPID.matches("abcdefghij0123456789ABCDEFGHI"));
    }
}
