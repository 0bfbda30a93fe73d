/*
 * Drives the agent's handling of pushes end to end under Robolectric. Each test starts a
 * GuestCallFixture, registers an agent and obtains the FCM service. It then delivers pushes by
 * type with a JSON payload and checks the results: the fixture's backend, the posted
 * notifications, the agent manager's code and the agent's shared preferences. Guest-ready pushes
 * are answered through the notification actions or the pending-call dialog, and the backend's
 * case-report states record each step. The fixture is stopped in tearDown after every test.
 */
package com.lanmezo.universal.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lanmezo.universal.GuestCallFixture;
import com.lanmezo.universal.ReportStrings;
import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.agent.Code;
import com.lanmezo.universal.agent.UniversalAgentCallPendingActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.RtccEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Pushes to a registered agent, delivered as Android does to the app's FcmListenerService, and the
 * agent's answers to a waiting guest (notification actions and the accept dialog).
 */
@RunWith(RobolectricTestRunner.class)
public class FcmListenerServiceTest {

    /**
     * Resource id of the guest-ready notification title; notifications are found by the title's
     * resolved text, not by id.
     */
    private static final int GUEST_READY_TITLE = ReportStrings.universal_agent_notification_guest_ready_title;

    /**
     * Started anew in setUp for each test and stopped in tearDown; gives access to the app, the
     * backend and the host.
     */
    private GuestCallFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = GuestCallFixture.start();
        // The registered agent's code and use case are the ones matched by the pushes for "123456"
        // on use case 42 below; pushes for other codes are dropped.
        fixture.registerAgent();
        // Obtains the FCM listener service before any push is delivered; later tests call fcm()
        // again to reach it.
        fixture.fcm();
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    /**
     * Counts only notifications with the guest-ready title, so the test and ping notifications are
     * never included.
     */
    private List<Notification> guestReadyNotifications() {
        return fixture.notifications(fixture.app.getString(GUEST_READY_TITLE));
    }

    private Code code() {
        // Null once the agent has no code, as after a pincode-destroyed push for its own code or
        // after unregistration.
        return UniversalSdk.getAgentManager().getCode();
    }

    private String storedCode() {
        // The JSON the app stored for the code, or an empty string when the key is absent, which
        // is what the destroyed-code test expects.
        return fixture.app.getSharedPreferences("universal_agent_2", 0).getString("code", "");
    }

    @Test
    public void guestReadyIsNotifiedAndDeclineReportsIt() throws Exception {
        // guest-1 is ready on code 123456, use case 42, case report cr-pin-1, which is the
        // registered agent's own code, so it must be notified.
        fixture.broadcastPush("guest-ready", GuestCallFixture.guestReady("123456", 42, "cr-pin-1", "guest-1"));

        // Waits for the receipt to be reported on the case report before the notification is
        // inspected, since the push is handled asynchronously.
        assertTrue(fixture.await(() -> fixture.backend.caseReportStates("cr-pin-1").contains("received-notification")));
        assertEquals(1, guestReadyNotifications().size());
        Notification notification = guestReadyNotifications().get(0);
        // Action order matters: index 0 is accept and index 1 is deny, and the sends below rely on
        // it.
        assertEquals(fixture.app.getString(ReportStrings.universal_agent_notification_guest_ready_accept), notification.actions[0].title.toString());
        assertEquals(fixture.app.getString(ReportStrings.universal_agent_notification_guest_ready_deny), notification.actions[1].title.toString());

        // Fires the deny action's pending intent as the system would on a tap.
        notification.actions[1].actionIntent.send();

        assertTrue(fixture.await(() -> fixture.backend.caseReportStates("cr-pin-1").contains("call-declined")));
        assertTrue(guestReadyNotifications().isEmpty());
        assertFalse(fixture.backend.caseReportStates("cr-pin-1").contains("call-accepted"));
        // Declining reports only call-declined: no call-accepted state and no GET of the use
        // cases.
        assertTrue(fixture.backend.calls("GET", "v2/usecases").isEmpty());
    }

    /** The agent gets a new code for use case 43, and guest-2 is ready on it; the code. */
    private String guestReadyOnANewCode() throws Exception {
        // The push carries only the id. The await confirms the manager has taken the new code
        // before the guest-ready push, which would otherwise be dropped as being for another code.
        String pincode = fixture.backend.createPincode("agent1", "43", "email", "guest@example.com");
        fixture.push("pincode-created", "{\"id\":\"" + pincode + "\"}");
        assertTrue(fixture.await(() -> code() != null && pincode.equals(code().getValue())));
        fixture.push("guest-ready", GuestCallFixture.guestReady(pincode, 43, caseReportOf(pincode), "guest-2"));
        return pincode;
    }

    private String caseReportOf(String pincode) {
        // The backend links each code to its case report, and the guest-ready push must name that
        // report.
        return (String) fixture.backend.pincode(pincode).get("case-report");
    }

    @Test
    public void eachGuestReadyNotificationAnswersForItsOwnGuest() throws Exception {
        fixture.push("guest-ready", GuestCallFixture.guestReady("123456", 42, "cr-pin-1", "guest-1"));
        assertTrue(fixture.await(() -> guestReadyNotifications().size() == 1));
        // Kept so its deny action can be fired after the second notification is posted.
        Notification first = guestReadyNotifications().get(0);
        // A second guest is ready, on a new code.
        String pincode = guestReadyOnANewCode();
        String caseReport = caseReportOf(pincode);
        assertTrue(fixture.await(() -> guestReadyNotifications().size() == 2));

        // Declining the first must touch only cr-pin-1, which shows that each action carries its
        // own guest's ids rather than the latest ones.
        first.actions[1].actionIntent.send();

        assertTrue(fixture.await(() -> fixture.backend.caseReportStates("cr-pin-1").contains("call-declined")));
        assertFalse(fixture.backend.caseReportStates(caseReport).contains("call-declined"));
        // Only the declined notification is removed.
        assertEquals(1, guestReadyNotifications().size());
        // The other notification's button still answers, for its guest.
        guestReadyNotifications().get(0).actions[1].actionIntent.send();
        assertTrue(fixture.await(() -> fixture.backend.caseReportStates(caseReport).contains("call-declined")));
    }

    @Test
    public void guestReadyForAnotherCodeIsIgnored() throws Exception {
        // The wrong code on the right use case, then the right code on the wrong use case: both
        // are dropped without a notification.
        fixture.push("guest-ready", GuestCallFixture.guestReady("654321", 42, "cr-pin-1", "guest-1"));
        fixture.push("guest-ready", GuestCallFixture.guestReady("123456", 43, "cr-pin-1", "guest-1"));
        assertTrue(guestReadyNotifications().isEmpty());

        fixture.push("guest-ready", GuestCallFixture.guestReady("123456", 42, "cr-pin-1", "guest-1"));
        assertTrue(fixture.await(() -> fixture.backend.caseReportStates("cr-pin-1").contains("received-notification")));
        // Exactly one PATCH of case reports shows that the two dropped pushes reported nothing.
        assertEquals(1, fixture.backend.calls("PATCH", "v1.7/user/case-reports").size());
        assertEquals(1, guestReadyNotifications().size());
    }

    @Test
    public void acceptedGuestJoinsTheRecordedConference() throws Exception {
        // Use case 42 records its calls.
        fixture.acceptGuestReady();

        assertTrue(fixture.await(() -> fixture.backend.caseReportStates("cr-pin-1").contains("call-accepted")));
        assertTrue(guestReadyNotifications().isEmpty());
        // Recording ids appear on the backend once recording starts for this call.
        assertTrue(fixture.await(() -> !fixture.backend.recordingIds().isEmpty()));
        Call call = fixture.call();
        assertTrue(call.isConference());
        // Polls until guest-1 is among the conference's monitored participants.
        assertTrue(fixture.await(() -> Arrays.stream(call.getQualityMonitor().getParticipants())
                .anyMatch(p -> "guest-1".equals(p.getUid()))));
        String recording = fixture.backend.recordingIds().get(0);
        assertTrue(fixture.await(() -> "started".equals(fixture.backend.recording(recording).get("status"))));

        // Ending the call must complete the recording and delete code 123456 on the backend.
        RtccEngine.hangUp();

        assertTrue(fixture.await(() -> "completed".equals(fixture.backend.recording(recording).get("status"))));
        assertTrue(fixture.await(() -> Boolean.TRUE.equals(fixture.backend.pincode("123456").get("deleted"))));
        // The app clears its code when the deletion's response reaches it, after the backend's.
        assertTrue(fixture.await(() -> code() == null));
    }

    @Test
    public void acceptFromTheDialogCallsTheGuestWithoutRecording() throws Exception {
        // Use case 43 this time; the final checks show no recording and no pincode DELETE, and the
        // agent keeps the code.
        String pincode = guestReadyOnANewCode();
        String caseReport = caseReportOf(pincode);
        assertTrue(fixture.await(() -> guestReadyNotifications().size() == 1));

        // Tapping the notification body opens the pending-call screen instead of answering
        // directly.
        guestReadyNotifications().get(0).contentIntent.send();
        // Runs the host's pending work, so the started activity is in front before its dialog is
        // read.
        fixture.host.idle();
        assertTrue(fixture.host.front() instanceof UniversalAgentCallPendingActivity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(fixture.await(() -> fixture.backend.caseReportStates(caseReport).contains("call-accepted")));
        // The agent taps "allow" on the camera and microphone request.
        fixture.answerPermissions(true);
        // Waits for the incoming call, which follows the granted permissions.
        assertTrue(fixture.await(() -> fixture.call() != null));
        Call call = fixture.call();
        RtccEngine.answer(true);
        fixture.awaitActive();
        // A one-to-one call, unlike the conference of use case 42.
        assertFalse(call.isConference());
        assertEquals("guest-2", call.getParticipant().getDisplayName());

        RtccEngine.hangUp();

        assertTrue(fixture.await(() -> Rtcc.instance().status() == Rtcc.Status.IDLE));
        assertTrue(fixture.backend.recordingIds().isEmpty());
        assertTrue(fixture.backend.calls("DELETE", "v2/pincodes").isEmpty());
        // The code survives the call.
        assertEquals(pincode, code().getValue());
    }

    @Test
    public void pincodePushesUpdateTheStoredCode() throws Exception {
        // SMS delivery this time; the push again carries only the id.
        String pincode = fixture.backend.createPincode("agent1", "43", "sms", "+33100000002");

        fixture.push("pincode-created", "{\"id\":\"" + pincode + "\"}");
        assertTrue(fixture.await(() -> code() != null && pincode.equals(code().getValue())));
        // The stored JSON holds a resent flag, false on creation and set to true by
        // pincode-resent.
        assertTrue(storedCode().contains("\"resent\":false"));

        fixture.push("pincode-resent", "{\"id\":\"" + pincode + "\"}");
        assertTrue(fixture.await(() -> storedCode().contains("\"resent\":true")));

        // A destroy for another code leaves the agent's code as it was.
        fixture.push("pincode-destroyed", "{\"id\":\"123456\"}");
        assertEquals(pincode, code().getValue());

        fixture.push("pincode-destroyed", "{\"id\":\"" + pincode + "\"}");
        assertNull(code());
        // Destroying the agent's own code clears both the manager's code and the stored entry.
        assertEquals("", storedCode());
    }

    @Test
    public void agentUnregisteredLogsOutOnlyWithTheAgentsToken() throws Exception {
        String token = UniversalSdk.getAgentManager().getAgent().getToken();

        // A push naming another token must not log this agent out.
        fixture.push("agent-unregistered", "{\"authorization-token\":\"agt-someone-else\"}");
        assertEquals(token, UniversalSdk.getAgentManager().getAgent().getToken());

        fixture.push("agent-unregistered", "{\"authorization-token\":\"" + token + "\"}");
        assertNull(UniversalSdk.getAgentManager().getAgent());
        assertNull(code());
        // The whole preferences file is emptied, not only the code, and the FCM token is dropped
        // as well.
        assertTrue(fixture.app.getSharedPreferences("universal_agent_2", 0).getAll().isEmpty());
        assertNull(UniversalSdk.fcm().getToken());
    }

    @Test
    public void testAndPingShowThePingNotification() throws Exception {
        // A test push carries its text under content and a ping under text; both end up in the
        // notification's EXTRA_TEXT.
        fixture.push("test", "{\"title\":\"Test push\",\"content\":\"Sent from the console\"}");
        assertEquals("Sent from the console",
                fixture.notifications("Test push").get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        fixture.push("ping", "{\"title\":\"Ping\",\"text\":\"Are you there?\"}");
        assertEquals("Are you there?",
                fixture.notifications("Ping").get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The ping notification replaces the test one.
        assertTrue(fixture.notifications("Test push").isEmpty());
    }

    @Test
    public void newTokenUpdatesTheIdentity() throws Exception {
        String oldToken = (String) fixture.backend.agent("agent1").get("fcm-token");
        // Firebase rotates the instance's token, then hands the new one to the service.
        AtomicReference<String> rotated = new AtomicReference<>();
        // Tasks.await blocks and may not run on the main thread, so the rotation runs on its own
        // thread; a failure ends the thread without setting rotated.
        Thread rotation = new Thread(() -> {
            try {
                FirebaseInstanceId.getInstance().deleteInstanceId();
                rotated.set(Tasks.await(FirebaseInstanceId.getInstance().getInstanceId()).getToken());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        rotation.start();
        // Polls until the rotation thread has finished, so rotated holds the token if the rotation
        // succeeded.
        assertTrue(fixture.await(() -> !rotation.isAlive()));
        String newToken = rotated.get();
        assertNotEquals(oldToken, newToken);

        // Hands the new token to the service as Firebase would.
        fixture.fcm().onNewToken(newToken);

        assertTrue(fixture.await(() -> newToken.equals(fixture.backend.agent("agent1").get("fcm-token"))));
        // The first PATCH to v2/identity must carry the token under data, then attributes, as
        // fcm-token.
        Map<?, ?> sent = (Map<?, ?>) ((Map<?, ?>) fixture.backend.calls("PATCH", "v2/identity").get(0).json()).get("data");
        assertEquals(newToken, ((Map<?, ?>) sent.get("attributes")).get("fcm-token"));
        // The local agent record is updated with the token too.
        assertTrue(fixture.await(() -> newToken.equals(UniversalSdk.getAgentManager().getAgent().getFcmToken())));
    }
}
