package com.lanmezo.universal.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.lanmezo.universal.R;
import com.lanmezo.universal.ReportStrings;
import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.agent.Code;
import com.lanmezo.universal.agent.UniversalAgentCallPendingActivity;
import com.lanmezo.universal.permission.PermissionChecker;
import com.lanmezo.universal.permission.PermissionsActivity;

import host.AndroidHost;
import host.RestBackend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.RtccEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Pushes to a registered agent, delivered as Android does to the app's FcmListenerService, and the
 * agent's answers to a waiting guest (notification actions and the accept dialog).
 */
@RunWith(RobolectricTestRunner.class)
public class FcmListenerServiceTest {

    /** The meeting point of the seeded pincode 123456 (use case 42, with recording). */
    private static final String MPI = "mppin1000000000000000000000000";
    private static final int GUEST_READY_TITLE = ReportStrings.universal_agent_notification_guest_ready_title;

    private final Application app = RuntimeEnvironment.getApplication();
    private RestBackend backend;
    private AndroidHost host;
    private FcmListenerService service;

    @Before
    public void setUp() throws Exception {
        backend = RestBackend.start();
        RestBackend.pointAppAt(app, backend.baseUrl());
        host = new AndroidHost().startProcess();
        host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.service.example/register/agent-temp-1")));
        String registered = app.getString(R.string.universal_agent_registration_success);
        assertTrue(await(() -> registered.equals(ShadowToast.getTextOfLatestToast())));
        service = Robolectric.buildService(FcmListenerService.class).create().get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private boolean await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 250; i++) {
            host.idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private void push(String type, String json) throws Exception {
        service.onMessageReceived(new RemoteMessage.Builder("1234@gcm.googleapis.com").addData(type, json).build());
        host.idle();
    }

    private static String guestReady(String pincode, int usecase, String caseReport, String guestUid) {
        return "{\"pincode\":\"" + pincode + "\",\"usecase\":" + usecase + ",\"case-report-id\":\"" + caseReport
                + "\",\"guest-uid\":\"" + guestUid + "\",\"rtcc-token\":\"a1b2c3d4e5f6\"}";
    }

    /** The notifications shown with this title. */
    private List<Notification> notifications(String title) {
        List<Notification> shown = new ArrayList<>();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                shown.add(n);
            }
        }
        return shown;
    }

    private List<Notification> guestReadyNotifications() {
        return notifications(app.getString(GUEST_READY_TITLE));
    }

    private Code code() {
        return UniversalSdk.getAgentManager().getCode();
    }

    private String storedCode() {
        return app.getSharedPreferences("universal_agent_2", 0).getString("code", "");
    }

    @Test
    public void guestReadyIsNotifiedAndDeclineReportsIt() throws Exception {
        push("guest-ready", guestReady("123456", 42, "cr-pin-1", "guest-1"));

        assertTrue(await(() -> backend.caseReportStates("cr-pin-1").contains("received-notification")));
        assertEquals(1, guestReadyNotifications().size());
        Notification notification = guestReadyNotifications().get(0);
        assertEquals(app.getString(ReportStrings.universal_agent_notification_guest_ready_accept), notification.actions[0].title.toString());
        assertEquals(app.getString(ReportStrings.universal_agent_notification_guest_ready_deny), notification.actions[1].title.toString());

        notification.actions[1].actionIntent.send();

        assertTrue(await(() -> backend.caseReportStates("cr-pin-1").contains("call-declined")));
        assertTrue(guestReadyNotifications().isEmpty());
        assertFalse(backend.caseReportStates("cr-pin-1").contains("call-accepted"));
        assertTrue(backend.calls("GET", "v2/usecases").isEmpty());
    }

    @Test
    public void guestReadyForAnotherCodeIsIgnored() throws Exception {
        push("guest-ready", guestReady("654321", 42, "cr-pin-1", "guest-1"));
        push("guest-ready", guestReady("123456", 43, "cr-pin-1", "guest-1"));
        assertTrue(guestReadyNotifications().isEmpty());

        push("guest-ready", guestReady("123456", 42, "cr-pin-1", "guest-1"));
        assertTrue(await(() -> backend.caseReportStates("cr-pin-1").contains("received-notification")));
        assertEquals(1, backend.calls("PATCH", "v1.7/user/case-reports").size());
        assertEquals(1, guestReadyNotifications().size());
    }

    @Test
    public void acceptedGuestJoinsTheRecordedConference() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        push("guest-ready", guestReady("123456", 42, "cr-pin-1", "guest-1"));
        assertTrue(await(() -> guestReadyNotifications().size() == 1));

        guestReadyNotifications().get(0).actions[0].actionIntent.send();

        assertTrue(await(() -> backend.caseReportStates("cr-pin-1").contains("call-accepted")));
        assertTrue(guestReadyNotifications().isEmpty());
        assertTrue(await(() -> !backend.calls("GET", "v2/usecases/42").isEmpty()));
        RtccEngine.joinMeetingPoint(MPI, "guest-1", "Guest");
        assertTrue(await(() -> !backend.recordingIds().isEmpty()));
        Call call = Rtcc.instance().call().getCall();
        assertTrue(call.isConference());
        assertTrue(await(() -> Arrays.stream(call.getQualityMonitor().getParticipants())
                .anyMatch(p -> "guest-1".equals(p.getUid()))));
        String recording = backend.recordingIds().get(0);
        assertTrue(await(() -> "started".equals(backend.recording(recording).get("status"))));

        RtccEngine.hangUp();

        assertTrue(await(() -> "completed".equals(backend.recording(recording).get("status"))));
        assertTrue(await(() -> Boolean.TRUE.equals(backend.pincode("123456").get("deleted"))));
        assertNull(code());
    }

    @Test
    public void acceptFromTheDialogCallsTheGuestWithoutRecording() throws Exception {
        String pincode = backend.createPincode("agent1", "43", "email", "guest@example.com");
        String caseReport = (String) backend.pincode(pincode).get("case-report");
        push("pincode-created", "{\"id\":\"" + pincode + "\"}");
        assertTrue(await(() -> code() != null && pincode.equals(code().getValue())));
        push("guest-ready", guestReady(pincode, 43, caseReport, "guest-2"));
        assertTrue(await(() -> guestReadyNotifications().size() == 1));

        guestReadyNotifications().get(0).contentIntent.send();
        host.idle();
        assertTrue(host.front() instanceof UniversalAgentCallPendingActivity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(await(() -> backend.caseReportStates(caseReport).contains("call-accepted")));
        // The agent taps "allow" on the camera and microphone request.
        assertTrue(await(() -> host.front() instanceof PermissionsActivity));
        String[] permissions = PermissionChecker.REQUIRED_PERMISSIONS;
        int[] granted = new int[permissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        shadowOf(app).grantPermissions(permissions);
        ((PermissionsActivity) host.front()).onRequestPermissionsResult(1, permissions, granted);
        assertTrue(await(() -> Rtcc.instance().call().getCall() != null));
        Call call = Rtcc.instance().call().getCall();
        RtccEngine.answer(true);
        assertTrue(await(() -> call.getStatus() == Call.CallStatus.ACTIVE));
        assertFalse(call.isConference());
        assertEquals("guest-2", call.getParticipant().getDisplayName());

        RtccEngine.hangUp();

        assertTrue(await(() -> Rtcc.instance().status() == Rtcc.Status.IDLE));
        assertTrue(backend.recordingIds().isEmpty());
        assertTrue(backend.calls("DELETE", "v2/pincodes").isEmpty());
        assertEquals(pincode, code().getValue());
    }

    @Test
    public void pincodePushesUpdateTheStoredCode() throws Exception {
        String pincode = backend.createPincode("agent1", "43", "sms", "+33100000002");

        push("pincode-created", "{\"id\":\"" + pincode + "\"}");
        assertTrue(await(() -> code() != null && pincode.equals(code().getValue())));
        assertTrue(storedCode().contains("\"resent\":false"));

        push("pincode-resent", "{\"id\":\"" + pincode + "\"}");
        assertTrue(await(() -> storedCode().contains("\"resent\":true")));

        push("pincode-destroyed", "{\"id\":\"123456\"}");
        assertEquals(pincode, code().getValue());

        push("pincode-destroyed", "{\"id\":\"" + pincode + "\"}");
        assertNull(code());
        assertEquals("", storedCode());
    }

    @Test
    public void agentUnregisteredLogsOutOnlyWithTheAgentsToken() throws Exception {
        String token = UniversalSdk.getAgentManager().getAgent().getToken();

        push("agent-unregistered", "{\"authorization-token\":\"agt-someone-else\"}");
        assertEquals(token, UniversalSdk.getAgentManager().getAgent().getToken());

        push("agent-unregistered", "{\"authorization-token\":\"" + token + "\"}");
        assertNull(UniversalSdk.getAgentManager().getAgent());
        assertNull(code());
        assertTrue(app.getSharedPreferences("universal_agent_2", 0).getAll().isEmpty());
        assertNull(UniversalSdk.fcm().getToken());
    }

    @Test
    public void testAndPingShowThePingNotification() throws Exception {
        push("test", "{\"title\":\"Test push\",\"content\":\"Sent from the console\"}");
        assertEquals("Sent from the console",
                notifications("Test push").get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        push("ping", "{\"title\":\"Ping\",\"text\":\"Are you there?\"}");
        assertEquals("Are you there?",
                notifications("Ping").get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(notifications("Test push").isEmpty());
    }

    @Test
    public void newTokenUpdatesTheIdentity() throws Exception {
        String oldToken = (String) backend.agent("agent1").get("fcm-token");
        // Firebase rotates the instance's token, then hands the new one to the service.
        AtomicReference<String> rotated = new AtomicReference<>();
        Thread rotation = new Thread(() -> {
            try {
                FirebaseInstanceId.getInstance().deleteInstanceId();
                rotated.set(Tasks.await(FirebaseInstanceId.getInstance().getInstanceId()).getToken());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        rotation.start();
        assertTrue(await(() -> !rotation.isAlive()));
        String newToken = rotated.get();
        assertNotEquals(oldToken, newToken);

        service.onNewToken(newToken);

        assertTrue(await(() -> newToken.equals(backend.agent("agent1").get("fcm-token"))));
        Map<?, ?> sent = (Map<?, ?>) ((Map<?, ?>) backend.calls("PATCH", "v2/identity").get(0).json()).get("data");
        assertEquals(newToken, ((Map<?, ?>) sent.get("attributes")).get("fcm-token"));
        assertTrue(await(() -> newToken.equals(UniversalSdk.getAgentManager().getAgent().getFcmToken())));
    }
}
