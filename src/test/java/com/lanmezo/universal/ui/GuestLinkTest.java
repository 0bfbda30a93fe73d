package com.lanmezo.universal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;

import com.lanmezo.universal.GuestCallFixture;
import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.internal.ui.SurveyActivity;
import com.lanmezo.universal.internal.view.CallButton;

import java.util.Arrays;
import java.util.List;

import net.midanex.sdk.Call;
import net.midanex.sdk.RtccEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/**
 * A guest's direct call from a link, as a browser delivers it, and the errors on the way to it.
 */
@RunWith(RobolectricTestRunner.class)
public class GuestLinkTest {

    /**
     * Reassigned in setUp, so no test sees a fixture that another test has used.
     */
    private GuestCallFixture guest;

    @Before
    public void setUp() throws Exception {
        guest = GuestCallFixture.start();
    }

    @After
    public void tearDown() {
        // Paired with GuestCallFixture.start in setUp; each test runs between the two.
        guest.stop();
    }

    @Test
    public void directLinkCallsTheAgentUntilTheGuestHangsUp() throws Exception {
        // The loading screen must be in front before consent is answered; the answers below follow
        // the flow's order.
        guest.open(GuestCallFixture.DIRECT_LINK);
        guest.expect("the loading screen", () -> guest.host.front() instanceof UniversalLoadingActivity);
        guest.answerConsent(true);
        // Read after consent so that the exact two-state list below can be checked against this
        // case report.
        String caseReport = guest.caseReportId("ref-direct");
        assertEquals(Arrays.asList("guest-mobileapp", "consent-accepted"), guest.backend.caseReportStates(caseReport));
        guest.answerPermissions(true);

        // sentText returns null until the engine has sent a message containing the marker, so this
        // polls until permissions have led to the request.
        guest.expect("the direct request", () -> GuestCallFixture.sentText("@DIRECT_REQUEST@") != null);
        // Every sent message, not only the direct request, must be addressed to the agent.
        for (RtccEngine.Message message : RtccEngine.sent()) {
            assertEquals(GuestCallFixture.AGENT, message.uid);
        }
        // The request body carries the case report as a JSON field, for example
        // "caseReportId":"<id>".
        assertTrue(GuestCallFixture.sentText("@DIRECT_REQUEST@").contains("\"caseReportId\":\"" + caseReport + "\""));
        // The agent's side places the call; awaitActive blocks until it is active, and only then
        // is the call screen and notification 1 checked.
        RtccEngine.call(GuestCallFixture.AGENT, true);
        guest.awaitActive();
        guest.callScreen();
        Notification notification = guest.notification(1);
        assertEquals(guest.app.getString(R.string.universal_notification_title_active),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The backend records call-started asynchronously, so it is awaited rather than asserted.
        guest.expect("the call started on the backend", () -> guest.backend.caseReportStates(caseReport).contains("call-started"));

        guest.tap(CallButton.HANGUP);
        // A null scenario marks the end of the flow; everything after this checks what the hangup
        // left behind.
        guest.expect("the scenario ENDED", () -> guest.scenario() == null);
        assertEquals(Arrays.asList("UniversalDeeplinkReceiver", "UniversalLoadingActivity", "PermissionsActivity",
                "CallActivity", "SurveyActivity"), guest.screens);
        assertTrue(guest.host.front() instanceof SurveyActivity);
        assertEquals(Call.EndReason.LOCAL, guest.callReports.events.get(0).getResult());
        assertEquals(guest.app.getString(R.string.universal_call_report_locally_ended), ShadowToast.getTextOfLatestToast());
        List<String> states = guest.backend.caseReportStates(caseReport);
        // guest-connected and call-started may appear in either order, but call-terminated must be
        // the last state recorded.
        assertTrue(states.toString(), states.containsAll(Arrays.asList("guest-connected", "call-started")));
        assertEquals("call-terminated", states.get(states.size() - 1));
        assertEquals("localHangup", guest.backend.caseReport(caseReport).get("reason"));
        // Notification 1 shows the active-call title during the call and is gone once the call
        // ends.
        assertNull(guest.notification(1));
    }

    @Test
    public void withoutTheAppsOwnLoadingScreenTheLinkShowsTheSdks() throws Exception {
        // Removing the app's LoadingActivity component from the package manager leaves the SDK's
        // UniversalLoadingActivity as the screen the link shows.
        Shadows.shadowOf(guest.app.getPackageManager()).removeActivity(
                new ComponentName(guest.app, "com.lanmezo.universal.LoadingActivity"));
        guest.open(GuestCallFixture.DIRECT_LINK);
        guest.expect("the loading screen", () -> guest.host.front() instanceof UniversalLoadingActivity);
    }

    @Test
    public void customSchemeLinkEndsWhenTheGuestRefusesConsent() throws Exception {
        guest.open("lanmezo://call?lanmezo=ref-direct");
        // Refusing consent ends the flow before any message is sent or any notification is shown.
        guest.answerConsent(false);
        guest.expect("the scenario ENDED", () -> guest.scenario() == null);
        String caseReport = guest.caseReportId("ref-direct");
        // The denial is awaited first because it arrives asynchronously; the exact list is then
        // asserted.
        guest.expect("the refusal on the backend", () -> guest.backend.caseReportStates(caseReport).contains("consent-denied"));
        assertEquals(Arrays.asList("guest-mobileapp", "consent-denied"), guest.backend.caseReportStates(caseReport));
        assertTrue(RtccEngine.sent().isEmpty());
        assertNull(guest.notification(1));
        // await reports whether the condition came true; a null front activity means every screen
        // of the flow has closed.
        assertTrue(guest.await(() -> guest.host.front() == null));
    }

    @Test
    public void unknownReferenceClosesTheLoadingScreen() throws Exception {
        guest.open("https://app.service.example/mobile/ref-unknown");
        guest.expect("the scenario ENDED", () -> guest.scenario() == null);
        // The reference lookup returns 404, so no case report is created, yet the loading screen
        // was shown before closing.
        assertEquals(404, guest.backend.calls("GET", "v1.7/attendee/references/ref-unknown").get(0).status);
        assertNull(guest.caseReportId("ref-unknown"));
        assertTrue(guest.screens.contains("UniversalLoadingActivity"));
        assertTrue(guest.await(() -> guest.host.front() == null));
        assertTrue(RtccEngine.sent().isEmpty());
    }

    @Test
    public void withoutNetworkTheLinkShowsTheNetworkError() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) guest.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the flow ends with the network error toast and makes no backend
        // request at all.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        guest.open(GuestCallFixture.DIRECT_LINK);
        guest.expect("the scenario ENDED", () -> guest.scenario() == null);
        assertEquals(guest.app.getString(R.string.universal_connection_error_network, 0), ShadowToast.getTextOfLatestToast());
        assertTrue(guest.backend.calls().isEmpty());
    }
}
