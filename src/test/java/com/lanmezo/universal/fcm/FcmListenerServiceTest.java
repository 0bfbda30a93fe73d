package com.lanmezo.universal.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;
import com.lanmezo.universal.R;
import com.lanmezo.universal.ReportStrings;

import host.AndroidHost;
import host.RestBackend;

import java.util.ArrayList;

import net.midanex.sdk.RtccEngine;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FcmListenerServiceTest {

    private static final String GUEST_READY =
            "{\"pincode\":\"123456\",\"usecase\":42,\"case-report-id\":\"cr-pin-1\",\"guest-uid\":\"guest-1\",\"rtcc-token\":\"a1b2c3d4e5f6\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    private RestBackend backend;
    private AndroidHost host;
    private FcmListenerService service;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        net.midanex.sdk.camera.LeveledLogger.setVerboseLevel();
        System.out.println("DBG setup t=" + System.currentTimeMillis());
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
        System.out.println("DBG stop t=" + System.currentTimeMillis());
        backend.stop();
    }

    private boolean await(BooleanSupplier condition) throws Exception {
        System.out.println("DBG start t=" + System.currentTimeMillis());
        for (int i = 0; i < 250; i++) {
            host.idle();
            if (condition.getAsBoolean()) {
                System.out.println("DBG t=" + System.currentTimeMillis() + " i=" + i);
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private void push(String type, String json) {
        service.onMessageReceived(new RemoteMessage.Builder("1234@gcm.googleapis.com").addData(type, json).build());
    }

    /** The notifications shown with this title. */
    private List<Notification> notifications(int title) {
        List<Notification> shown = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (app.getString(title).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                shown.add(n);
            }
        }
        return shown;
    }

    @Test
    public void guestReadyShowsTheNotificationAndDeclineReportsIt() throws Exception {
        push("guest-ready", GUEST_READY);
        assertTrue(await(() -> notifications(ReportStrings.universal_agent_notification_guest_ready_title).size() == 1));
        assertTrue(await(() -> backend.caseReportStates("cr-pin-1").contains("received-notification")));
        Notification notification = notifications(ReportStrings.universal_agent_notification_guest_ready_title).get(0);
        assertEquals(2, notification.actions.length);
        notification.actions[1].actionIntent.send();
        assertTrue(await(() -> backend.caseReportStates("cr-pin-1").contains("call-declined")));
        assertTrue(notifications(ReportStrings.universal_agent_notification_guest_ready_title).isEmpty());
        System.out.println(backend.caseReportStates("cr-pin-1"));
    }

    @Test
    public void acceptedGuestJoinsTheRecordedConference() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        push("guest-ready", GUEST_READY);
        assertTrue(await(() -> notifications(ReportStrings.universal_agent_notification_guest_ready_title).size() == 1));
        notifications(ReportStrings.universal_agent_notification_guest_ready_title).get(0).actions[0].actionIntent.send();
        assertTrue(await(() -> backend.caseReportStates("cr-pin-1").contains("call-accepted")));
        RtccEngine.joinMeetingPoint("mppin1000000000000000000000000", "guest-1", "Guest");
        assertTrue(await(() -> !backend.recordingIds().isEmpty()));
        String recording = backend.recordingIds().get(0);
        assertTrue(await(() -> "started".equals(backend.recording(recording).get("status"))));
        RtccEngine.hangUp();
        assertTrue(await(() -> "completed".equals(backend.recording(recording).get("status"))));
        assertTrue(await(() -> Boolean.TRUE.equals(backend.pincode("123456").get("deleted"))));
        System.out.println(backend.calls());
    }
}
