/*
 * Checks the SDK's agent registration and its handling of deep links under Robolectric, with the
 * fixture's backend recording HTTP calls. The registration tests read what was posted to
 * v2/authorization-tokens and what the backend stored. They also read what landed in the
 * universal_agent_2 preferences and, through the Posted subscriber on the Rtcc bus, which events
 * were published and in what order. The link tests open URLs through the fixture and check toasts,
 * preferences, logging levels and which screen ends up in front. The UNIVERSAL logger's level is
 * saved when the test object is made and restored in tearDown, because the debug test changes it
 * globally.
 */
package com.lanmezo.universal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.lanmezo.extras.launcher.UniversalLauncherActivity;
import com.lanmezo.universal.GuestCallFixture;
import com.lanmezo.universal.R;
import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.agent.AgentConsent;
import com.lanmezo.universal.agent.AgentProfile;
import com.lanmezo.universal.agent.AgentProfileListener;
import com.lanmezo.universal.agent.AuthorizationRequest;
import com.lanmezo.universal.agent.Code;
import com.lanmezo.universal.agent.UsecaseHolder;
import com.lanmezo.universal.api.ApiFactory;
import com.lanmezo.universal.api.logging.LogLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.camera.LeveledLogger;
import net.midanex.sdk.eventbus.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The agent's links, opened as a browser does: a VIEW intent resolved through the manifest to
 * UniversalDeeplinkReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class AgentLinkTest {

    /**
     * Read when the test object is constructed, before any test changes it, and restored in
     * tearDown so the debug links' global change does not carry into later tests.
     */
    private final int logLevel = LeveledLogger.getLogger("UNIVERSAL").getLevel();
    private GuestCallFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = GuestCallFixture.start();
    }

    @After
    public void tearDown() {
        LeveledLogger.setGlobalLevel(logLevel);
        fixture.stop();
    }

    private SharedPreferences agentPrefs() {
        // The preferences file that holds the stored identity, code, consent and use cases; mode 0
        // is MODE_PRIVATE.
        return fixture.app.getSharedPreferences("universal_agent_2", 0);
    }

    /** What the SDK posts on the Rtcc bus for the host app. */
    public static class Posted {
        /**
         * Kept in arrival order, which registrationLinkStoresTheAgent checks index by index.
         */
        final List<Object> events = new ArrayList<>();

        @Subscribe public void onAgent(AgentProfile agent) {
            events.add(agent);
        }

        @Subscribe public void onConsent(AgentConsent consent) {
            events.add(consent);
        }

        @Subscribe public void onUsecases(UsecaseHolder usecases) {
            events.add(usecases);
        }

        @Subscribe public void onCode(Code code) {
            events.add(code);
        }
    }

    @Test
    public void registrationLinkStoresTheAgent() throws Exception {
        Posted posted = new Posted();
        Rtcc.instance().bus().register(posted);
        // The assertions below read the backend, preferences and bus posts right after this
        // returns, with no waiting.
        fixture.registerAgent();

        // The request body has a JSON:API shape, with the temporary token and the FCM token under
        // data.attributes.
        Map<?, ?> sent = (Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) fixture.backend.calls("POST", "v2/authorization-tokens")
                .get(0).json()).get("data")).get("attributes");
        assertEquals("agent-temp-1", sent.get("temporary-token"));
        String fcmToken = (String) sent.get("fcm-token");
        // The test does not choose the FCM token, so only its shape is checked; the same value
        // must then appear at the backend and in the stored identity.
        assertTrue(fcmToken.contains(":APA91b"));
        Map<String, Object> agent = fixture.backend.agent("agent1");
        assertEquals(fcmToken, agent.get("fcm-token"));
        String identity = agentPrefs().getString("identity", "");
        assertTrue(identity, identity.contains("\"login\":\"agent1\"") && identity.contains(fcmToken));
        assertTrue(agentPrefs().getString("code", "").contains("\"value\":\"123456\""));
        assertTrue(agentPrefs().getString("consent", "").contains("Terms of use"));
        String usecases = agentPrefs().getString("usecases", "");
        assertTrue(usecases, usecases.contains("\"id\":\"42\"") && usecases.contains("\"id\":\"43\""));
        // Exactly four posts arrive, in this order: profile, consent, use cases, code.
        assertEquals(4, posted.events.size());
        assertEquals("agent1", ((AgentProfile) posted.events.get(0)).getLogin());
        assertTrue(posted.events.get(1) instanceof AgentConsent);
        assertTrue(posted.events.get(2) instanceof UsecaseHolder);
        assertEquals("123456", ((Code) posted.events.get(3)).getValue());
        Rtcc.instance().bus().unregister(posted);
    }

    @Test
    public void registrationsWhileOneIsInFlightAreRefused() throws Exception {
        List<Object> results = new ArrayList<>();
        AgentProfileListener listener = new AgentProfileListener() {
            @Override public void onSuccess(AgentProfileSuccess success) {
                results.add(success);
            }

            @Override public void onFailure(AgentProfileCall call) {
                results.add(call);
            }
        };
        // All three calls share one request, so each asks to register the same tokens.
        AuthorizationRequest request = new AuthorizationRequest.AuthorizationRequestBuilder(fixture.app)
                .setTemporaryToken("agent-temp-1").setFcmToken("fcm-token-1").build();
        // The calls are made back to back, so the second and third arrive while the first is still
        // in flight.
        for (int i = 0; i < 3; i++) {
            UniversalSdk.getAgentManager().register(request, listener);
        }

        // Every call must answer its listener, whether refused or not, before the checks run.
        assertTrue(fixture.await(() -> results.size() == 3));
        // Only one POST reaches the backend, so the refused calls never make a request.
        assertEquals(1, fixture.backend.calls("POST", "v2/authorization-tokens").size());
        // The in-flight registration's success is the last of the three results, after both
        // refused calls have been answered.
        assertTrue(results.get(2) instanceof AgentProfileListener.AgentProfileSuccess);
    }

    @Test
    public void customSchemeLinkRegistersOnlyAKnownToken() throws Exception {
        // An unknown token gives the error toast and stores nothing: the empty preferences map
        // prints as {}.
        fixture.open("lanmezo://app?mode=register&token=unknown-token");

        assertTrue(fixture.toastShown(R.string.universal_agent_registration_error));
        assertEquals("{}", agentPrefs().getAll().toString());

        // The same link with the known token then registers the agent.
        fixture.open("lanmezo://app?mode=register&token=agent-temp-1");

        assertTrue(fixture.toastShown(R.string.universal_agent_registration_success));
        assertTrue(agentPrefs().getString("identity", "").contains("\"login\":\"agent1\""));
    }

    @Test
    public void debugLinksSwitchLoggingOnAndOff() throws Exception {
        // Enabling uses lower-case true and disabling uses upper-case FALSE, so the value is
        // matched either way.
        fixture.open("https://app.service.example/debug/true");
        fixture.host.idle();

        assertEquals("Debug mode enabled", ShadowToast.getTextOfLatestToast());
        // While debug is on, the UNIVERSAL logger level is 2 and HTTP logging is BODY; after it is
        // off, they are 5 and NONE.
        assertEquals(2, LeveledLogger.getLogger("UNIVERSAL").getLevel());
        assertEquals(LogLevel.BODY, ApiFactory.httpLogging().getLevel());

        fixture.open("https://app.service.example/debug/FALSE");
        fixture.host.idle();

        assertEquals("Debug mode disabled", ShadowToast.getTextOfLatestToast());
        assertEquals(5, LeveledLogger.getLogger("UNIVERSAL").getLevel());
        assertEquals(LogLevel.NONE, ApiFactory.httpLogging().getLevel());
    }

    @Test
    public void emptyLinkOpensTheLauncher() throws Exception {
        // A link with no host or path opens the launcher, with no toast and no backend call.
        fixture.open("lanmezo://");
        fixture.host.idle();

        assertTrue(fixture.host.front() instanceof UniversalLauncherActivity);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(fixture.backend.calls().isEmpty());
    }
}
