/*
 * Drives the app's launcher activity under Robolectric as a tap on the launcher icon starts it,
 * with a new GuestCallFixture for each test. installApp registers apps in the shadow package
 * manager before launch, so which app buttons the screen shows depends on what each test
 * installed. tap clicks a button and returns the intent the activity started from it. The tests
 * cover the screen's texts and buttons, one app versus several apps answering a button, the
 * quality-of-service link, and a launch during an active scenario, which skips the layout and
 * resumes the loading screen.
 */
package com.lanmezo.extras.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.lanmezo.extras.qos.QualityOfServiceActivity;
import com.lanmezo.universal.GuestCallFixture;
import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.ui.UniversalLoadingActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The launcher screen as the launcher icon starts it. */
@RunWith(RobolectricTestRunner.class)
public class UniversalLauncherActivityTest {

    /**
     * Created anew in setUp, so each test gets its own backend and app process.
     */
    private GuestCallFixture fixture;

    @Before
    public void setUp() throws Exception {
        // start() seeds the REST backend from the default seed file, points the app at it and
        // starts the app's process; tearDown stops the backend.
        fixture = GuestCallFixture.start();
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    /**
     * Idles after launch so the activity's setup, including its lookup of installed apps, finishes
     * before a test reads the views.
     */
    private Activity launch() throws Exception {
        Activity activity = fixture.launch();
        fixture.host.idle();
        return activity;
    }

    /** Installs an app with a launcher activity that also answers the given action and scheme. */
    private static void installApp(String packageName, String action, String scheme) {
        // Other apps exist only as registered here, so each installApp call is what lets one
        // button's query find a match.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        // The MAIN/LAUNCHER filter gives the app a launch intent, which the single-app case
        // expects to be started instead of the button's own action.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        // CATEGORY_DEFAULT is needed because implicit activity starts only match filters that
        // declare it.
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(main, filter);
    }

    private Intent tap(Activity activity, int buttonId) {
        View button = activity.findViewById(buttonId);
        // Asserting VISIBLE first makes a hidden button fail here, not in a click that starts
        // nothing.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // Null when the click started no activity; the callers dereference the result, so that
        // case ends in an exception.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsTextsLinkAndTheButtonsOfInstalledApps() throws Exception {
        // Only SMS and browser apps are installed, so no app answers the mail button.
        installApp("com.example.sms", Intent.ACTION_SENDTO, "smsto");
        installApp("com.example.browser", Intent.ACTION_VIEW, "https");
        Activity activity = launch();

        List<String> texts = fixture.host.screenTexts();
        assertTrue(texts.toString(), texts.contains(fixture.app.getString(StringIds.universal_extras_launcher_name)));
        String message = ((TextView) activity.findViewById(ViewIds.universal_extras_launcher_message)).getText().toString();
        assertTrue(message, message.startsWith(fixture.app.getString(StringIds.universal_extras_launcher_message)));
        assertTrue(message, message.contains(fixture.app.getString(StringIds.universal_extras_launcher_qos)));
        assertTrue(texts.containsAll(Arrays.asList("SMS", "Browser")));
        // No mail app: its button is hidden.
        assertEquals(View.GONE, activity.findViewById(ViewIds.universal_extras_launcher_button_email).getVisibility());

        // One app answers: its launch intent, not the SENDTO intent.
        Intent started = tap(activity, ViewIds.universal_extras_launcher_button_sms);
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertEquals("com.example.sms", started.getComponent().getPackageName());
    }

    @Test
    public void severalAppsGetAChooserListingEach() throws Exception {
        installApp("com.example.mail1", Intent.ACTION_SENDTO, "mailto");
        installApp("com.example.mail2", Intent.ACTION_SENDTO, "mailto");
        Activity activity = launch();
        assertEquals(View.GONE, activity.findViewById(ViewIds.universal_extras_launcher_button_sms).getVisibility());

        Intent chooser = tap(activity, ViewIds.universal_extras_launcher_button_email);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // With two mail apps the chooser holds mail1's intent as EXTRA_INTENT and mail2's as the
        // first EXTRA_INITIAL_INTENTS entry, in install order.
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Intent second = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(Arrays.asList("com.example.mail1", "com.example.mail2"),
                Arrays.asList(first.getComponent().getPackageName(), second.getComponent().getPackageName()));
        assertEquals(Intent.ACTION_MAIN, second.getAction());
    }

    @Test
    public void qualityOfServiceLinkOpensTheQosScreen() throws Exception {
        Activity activity = launch();
        TextView message = activity.findViewById(ViewIds.universal_extras_launcher_message);
        Spanned text = (Spanned) message.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(message);
        fixture.host.idle();
        assertTrue(String.valueOf(fixture.host.front()), fixture.host.front() instanceof QualityOfServiceActivity);
    }

    @Test
    public void activeScenarioIsResumedWithoutTheLayout() throws Exception {
        // A link opened in the browser runs a scenario, which stays ACTIVE on its current step.
        fixture.open(GuestCallFixture.DIRECT_LINK);
        // Twenty rounds of idle plus a 20 ms sleep, about 0.4 s, give the scenario's background
        // work time to reach its first step.
        for (int i = 0; i < 20; i++) {
            fixture.host.idle();
            Thread.sleep(20);
        }
        assertTrue(UniversalSdk.getInstance().isScenarioInState(Scenario.ScenarioStatus.ACTIVE));
        shadowOf(fixture.app).clearNextStartedActivities();

        Activity activity = fixture.launch();
        // With a scenario ACTIVE the launcher finishes at once without inflating its layout, hence
        // the null message view, and starts the loading activity in its place.
        assertTrue(activity.isFinishing());
        assertNull(activity.findViewById(ViewIds.universal_extras_launcher_message));
        Intent resumed = shadowOf(fixture.app).getNextStartedActivity();
        assertEquals(UniversalLoadingActivity.class.getName(), resumed.getComponent().getClassName());
    }
}
