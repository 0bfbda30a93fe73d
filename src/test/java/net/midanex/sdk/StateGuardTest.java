/*
 * Checks that requests are refused before they reach the engine: the Rtcc constructor throws
 * SecurityException without INTERNET, and the StateGuard helpers return false for a missing call,
 * meeting point or call status, for rejected frame dimensions and for an unregistered user. The
 * helpers log through a shared LeveledLogger and report the outcome as a boolean, which the test
 * asserts directly.
 */
package net.midanex.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import net.midanex.sdk.camera.LeveledLogger;
import net.midanex.sdk.eventbus.EventBus;
import net.midanex.sdk.internal.StateGuard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The checks that stop a request before it reaches the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class StateGuardTest {
    private static final LeveledLogger LOG = LeveledLogger.forCategory(LeveledLogger.LogCategory.TEST);

    @Test
    public void rtccRefusesToStartWithoutInternetPermission() {
        Application app = RuntimeEnvironment.getApplication();
        // With INTERNET denied the constructor must throw SecurityException; returning normally
        // fails the test.
        shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
        try {
            new Rtcc(app, Rtcc.NativeInterface.DEFAULT, new EventBus(Looper.getMainLooper()));
            fail("Rtcc built without INTERNET");
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void guardsRefuseMissingObjectsAndWrongStates() {
        assertFalse(StateGuard.checkCallStatus(LOG, null, Call.CallStatus.ACTIVE));
        assertFalse(net.midanex.sdk.util.StateGuard.checkCall(LOG, (Call) null));
        assertFalse(net.midanex.sdk.check.StateGuard.checkMeetingPoint(LOG, null));
        // Width 0 and width 3 are refused with height 2, while width 4 is accepted.
        assertFalse(StateGuard.checkFrameDimensions(LOG, 0, 2));
        assertFalse(StateGuard.checkFrameDimensions(LOG, 3, 2));
        assertTrue(StateGuard.checkFrameDimensions(LOG, 4, 2));

        // The user is built without connecting, so it is not registered until
        // updateRegistration(1, 0) moves it to REGISTERED; these are the same arguments RtccTest
        // feeds jni_userRegistrationCB.
        User user = User.build(User.pinUserBuilder("App01", "123456"));
        assertFalse(StateGuard.checkRegistration(LOG, user, User.RegistrationState.REGISTERED));
        user.updateRegistration(1, 0);
        assertTrue(StateGuard.checkRegistration(LOG, user, User.RegistrationState.REGISTERED));
    }
}
