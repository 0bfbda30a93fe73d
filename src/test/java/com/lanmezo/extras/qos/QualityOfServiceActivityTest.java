/*
 * Runs the quality-of-service audit end to end under Robolectric: QualityOfServiceActivity, the
 * AuditService holding the current AuditSession, and the audit notification's stop action, with
 * the call engine driven through RtccEngine and the backend from GuestCallFixture. setUp fixes the
 * device's network, RAM and battery, so the hardware and network stages show known values.
 * runUntil idles the app and advances the main looper's clock by a quarter second per round, so
 * timed stages make progress. Each test grants or withholds the two permissions, opens the screen
 * and then waits on session and stage states. tearDown stops the service and waits for it to go
 * idle before stopping the backend.
 */
package com.lanmezo.extras.qos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.lanmezo.universal.GuestCallFixture;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.RtccEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The quality-of-service audit as the user runs it: the screen, the foreground AuditService and
 * the notification's stop action, against the engine and REST stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class QualityOfServiceActivityTest {

    /**
     * Always passed in this order to onRequestPermissionsResult, matching the two-entry result
     * arrays the tests build.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    /**
     * New per test through setUp; every test's backend is stopped in tearDown.
     */
    private GuestCallFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = GuestCallFixture.start();
        // The device: on Wi-Fi, 4 GB of RAM, battery at 80 %.
        ConnectivityManager connectivity = (ConnectivityManager) fixture.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is what the screen shows as "WiFi" and the report sends as
        // "WIFI".
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4L << 30 is 4 × 2^30 bytes, which the hardware stage displays as "4 GB".
        memory.totalMem = 4L << 30;
        shadowOf((ActivityManager) fixture.app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Sent sticky so a later read of ACTION_BATTERY_CHANGED still gets it; level 80 over scale
        // 100 is the 80 % the hardware stage shows.
        fixture.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @After
    public void tearDown() throws Exception {
        // The audit stops here, or its background work would go on into the next test.
        AuditService.stop(fixture.app);
        // stop() only asks the service to end, so isIdle is polled until it has; the backend is
        // stopped only after that.
        runUntil(AuditService::isIdle);
        fixture.stop();
    }

    private QualityOfServiceActivity open(boolean autoStart) throws Exception {
        Intent intent = new Intent().setClassName(fixture.app, QualityOfServiceActivity.class.getName());
        if (autoStart) {
            // With this extra the screen starts the audit, or first its permission request, on
            // opening, without the start button.
            intent.putExtra("com.lanmezo.extras.quality.AUTO_START", true);
        }
        // idle lets onCreate's work run, including any permission request the permission test
        // reads next.
        QualityOfServiceActivity activity = (QualityOfServiceActivity) fixture.host.startActivity(intent);
        fixture.host.idle();
        return activity;
    }

    /** Runs the app, its service and the clock (a quarter second a round) until the condition holds. */
    private void runUntil(BooleanSupplier condition) throws Exception {
        // A 30 s wall-clock limit, three times the fixture's await, since a whole audit with its
        // test call must fit inside it.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            fixture.host.idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that holds on the last round still
            // passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor advances the main looper's clock by 250 ms and runs the messages that come
            // due, while the 5 ms sleep gives background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(5);
        }
    }

    private static boolean finished(AuditSession session) {
        // Finished means DONE or ABORTED; null, before the service has a session, counts as not
        // finished.
        return session != null && (session.is(AuditSession.StageState.DONE) || session.is(AuditSession.StageState.ABORTED));
    }

    private static boolean drawsFrame(View view) {
        // A view not yet laid out, with width or height 0, makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The test takes "Bitmap (" in the shadow bitmap's description as a frame having been
        // drawn into the view.
        return shadowOf(bitmap).getDescription().contains("Bitmap (");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        // isShown also needs every ancestor visible, so a hidden parent section makes it false.
        return activity.findViewById(id).isShown();
    }

    private void grant() {
        // Grants both permissions at once; the refused paths in the permission test never call
        // this before opening the screen.
        shadowOf(fixture.app).grantPermissions(PERMISSIONS);
    }

    @Test
    public void auditFromTheLauncherLinkRunsItsStagesToTheVerdictAndSharesTheReport() throws Exception {
        grant();
        Activity launcher = fixture.launch();
        TextView message = launcher.findViewById(com.lanmezo.extras.launcher.ViewIds.universal_extras_launcher_message);
        Spanned link = (Spanned) message.getText();
        // Taps the launcher message's single clickable span, the quality-of-service link.
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(message);
        fixture.host.idle();
        QualityOfServiceActivity activity = (QualityOfServiceActivity) fixture.host.front();
        // This path carries no AUTO_START extra, so the screen waits on its start section.
        assertTrue(shown(activity, R.id.root_start));

        activity.findViewById(R.id.start_button).performClick();
        // The session exists only once the service has started from the tap.
        runUntil(() -> AuditService.getCurrentSession() != null);
        AuditSession session = AuditService.getCurrentSession();
        assertFalse(shown(activity, R.id.root_start));

        // Hardware, camera and network come first, with their results on screen, then the call.
        runUntil(() -> session.callStage.getLiveResult() != null);
        assertTrue(session.hardwareCheck.is(AuditSession.StageState.DONE));
        assertTrue(session.cameraCheck.is(AuditSession.StageState.DONE));
        assertTrue(session.networkCheck.is(AuditSession.StageState.DONE));
        assertTrue(session.overallCheck.is(AuditSession.StageState.PENDING));
        assertTrue(shown(activity, R.id.universal_extras_quality_hardware_results));
        assertEquals(fixture.app.getString(R.string.universal_extras_qos_stepper_hardware_battery, 80),
                text(activity, R.id.universal_extras_quality_hardware_battery));
        assertEquals("4 GB", text(activity, R.id.universal_extras_quality_hardware_ram));
        assertTrue(shown(activity, R.id.universal_extras_quality_camera_results));
        assertEquals("WiFi", text(activity, R.id.universal_extras_quality_network_type));
        assertEquals("simulated", text(activity, R.id.universal_extras_quality_network_platform));
        // Wi-Fi connected and the engine's connection accepted give the network stage SUCCESS.
        assertEquals(AuditSession.MetricStatus.SUCCESS, session.networkCheck.evaluate());
        assertTrue(text(activity, R.id.universal_extras_quality_network_latency).matches("Latency \\d+ ms"));
        // The test call: local camera and remote video on screen, live statuses and time left.
        assertTrue(shown(activity, R.id.universal_extras_quality_call_active));
        assertTrue(shown(activity, R.id.universal_extras_quality_call_results));
        assertTrue(text(activity, R.id.universal_extras_quality_call_eta).matches("\\d+ s left"));
        // The screen's video_consumer must be the very view set as the participant's video
        // consumer, and a video producer must be set, for frames to flow.
        assertSame(activity.findViewById(R.id.video_consumer),
                Rtcc.instance().call().getCall().getParticipant().getVideoConsumer());
        assertNotNull(Rtcc.instance().call().getCall().getAudioControl().getVideoProducer());
        // The camera's frames reach the platform, which sends them back into the remote video.
        View remote = activity.findViewById(R.id.video_consumer);
        // Waits until the engine has logged a 640x480 video frame and the remote view draws one.
        runUntil(() -> RtccEngine.frames().contains("video 640x480") && drawsFrame(remote));
        assertTrue(session.callStage.is(AuditSession.StageState.ACTIVE));
        // Two seconds of the call in the platform's time, whose stats history the report sends.
        fixture.expect("the call's stats", () -> Rtcc.instance().stats().getStatsHistory().entries().size() >= 4);

        runUntil(() -> finished(session));
        assertTrue(session.is(AuditSession.StageState.DONE));
        assertEquals(AuditSession.MetricStatus.SUCCESS, session.callStage.evaluate());
        assertFalse(shown(activity, R.id.universal_extras_quality_call_active));
        // The report went to the backend, which answered the link to share.
        Map<String, Object> reports = fixture.backend.qualityReports();
        // One report per audit: a second would mean the session uploaded twice.
        assertEquals(1, reports.size());
        @SuppressWarnings("unchecked")
        Map<String, Object> report = (Map<String, Object>) reports.values().iterator().next();
        assertEquals("WIFI", report.get("networkType"));
        // The test call's stats: an entry a second from its start, with frames both ways.
        List<Map<String, Number>> fps = (List<Map<String, Number>>) report.get("fps");
        assertTrue(fps.size() >= 2);
        assertEquals(fps.size(), ((List<?>) report.get("nqi")).size());
        // Each entry's time must rise strictly, the first above 0 and all under 60; times 1, 2
        // pass, while 2, 2 fail.
        for (int i = 0; i < fps.size(); i++) {
            int time = fps.get(i).get("time").intValue();
            assertTrue(time > (i == 0 ? 0 : fps.get(i - 1).get("time").intValue()) && time < 60);
            assertTrue(fps.get(i).get("first").intValue() > 0 && fps.get(i).get("second").intValue() > 0);
        }
        assertEquals(fixture.backend.baseUrl() + "v2/quality-reports/" + reports.keySet().iterator().next(),
                session.overallCheck.reportUrl);
        // The verdict: this host's processor decides between success and warning.
        AuditSession.MetricStatus verdict = session.overallCheck.evaluate();
        int title = verdict == AuditSession.MetricStatus.SUCCESS
                ? R.string.universal_extras_qos_stepper_results_title_success
                : R.string.universal_extras_qos_stepper_results_title_warning;
        // Network and call both succeeded here, so the verdict follows the hardware stage: SUCCESS
        // only when hardware is SUCCESS, otherwise WARNING.
        assertEquals(session.hardwareCheck.evaluate() == AuditSession.MetricStatus.SUCCESS
                ? AuditSession.MetricStatus.SUCCESS : AuditSession.MetricStatus.WARNING, verdict);
        assertEquals(fixture.app.getString(title), text(activity, R.id.universal_extras_quality_results_title));
        assertTrue(shown(activity, R.id.universal_extras_quality_results_results));

        // Share: the system's chooser offers the report link as text and as a page to open.
        PackageManager pm = fixture.app.getPackageManager();
        // Registers a chooser activity so the share's ACTION_CHOOSER intent resolves and is
        // recorded as started.
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        shadowOf(pm).addActivityIfNotPresent(chooser);
        IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
        choose.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(chooser, choose);
        ShadowActivity screen = shadowOf(activity);
        assertTrue(screen.getOptionsMenu().findItem(R.id.menu_item_share).isVisible());
        assertTrue(screen.clickMenuItem(R.id.menu_item_share));
        Intent shared = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, shared.getAction());
        // The first offer carries the report URL as text to send, the second as data for a page to
        // open.
        Intent[] offers = (Intent[]) shared.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(session.overallCheck.reportUrl, offers[0].getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(session.overallCheck.reportUrl, offers[1].getDataString());

        // Refresh: a new audit, once the first one has let go of the engine.
        runUntil(() -> AuditService.isIdle());
        // Refresh is offered only after the first audit has ended and the service is idle.
        assertTrue(screen.getOptionsMenu().findItem(R.id.menu_item_refresh).isVisible());
        assertTrue(screen.clickMenuItem(R.id.menu_item_refresh));
        // Compares with the old session object, so the wait ends as soon as the service holds a
        // new one.
        runUntil(() -> AuditService.getCurrentSession() != session);
        AuditSession second = AuditService.getCurrentSession();
        // While the new audit runs, the results title is back to its plain string, without the
        // verdict.
        assertEquals(fixture.app.getString(R.string.universal_extras_qos_stepper_results_title),
                text(activity, R.id.universal_extras_quality_results_title));
        runUntil(() -> second.networkCheck.is(AuditSession.StageState.DONE));
        assertNotSame(session, second);
    }

    @Test
    public void permissionsAreAskedAgainWithTheRationaleThenInTheAppSettings() throws Exception {
        PackageManager pm = fixture.app.getPackageManager();
        QualityOfServiceActivity activity = open(true);
        ShadowActivity screen = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        // AUTO_START without granted permissions makes the screen request both in one request.
        assertEquals(PERMISSIONS.length, request.requestedPermissions.length);

        // Refused once: asked again, the system now showing the rationale.
        shadowOf(pm).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // A different request object shows that a second request was made.
        assertNotSame(request, screen.getLastRequestedPermission());
        request = screen.getLastRequestedPermission();

        // Refused again: the app's settings screen.
        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // After the second denial the screen starts the app-details settings for a result, with
        // "package:" plus the app's package as data.
        ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + fixture.app.getPackageName(), settings.intent.getDataString());
        fixture.host.idle();
        // No session is created while the permissions are missing.
        assertNull(AuditService.getCurrentSession());

        // Granted there: back on the screen, the audit starts.
        grant();
        // The result is RESULT_CANCELED, so the audit starting here must come from the screen
        // checking the permissions again.
        screen.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        runUntil(() -> AuditService.getCurrentSession() != null);
    }

    @Test
    public void notificationStopActionAndLeavingTheScreenStopTheAudit() throws Exception {
        grant();
        QualityOfServiceActivity activity = open(true);
        runUntil(() -> AuditService.getCurrentSession() != null);
        AuditSession first = AuditService.getCurrentSession();
        NotificationManager notifications = (NotificationManager) fixture.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;
        // Picks the notification posted on the audit's channel; if several are, the last one found
        // wins.
        for (Notification posted : shadowOf(notifications).getAllNotifications()) {
            if (fixture.app.getString(QosStrings.universal_extras_qos_notification_channel_id).equals(posted.getChannelId())) {
                notification = posted;
            }
        }
        assertEquals(fixture.app.getString(QosStrings.universal_extras_qos_notification_action_stop),
                notification.actions[0].title.toString());

        // Sending the stop action's intent aborts the session before the overall check ran, so
        // that check stays PENDING and refresh is offered.
        notification.actions[0].actionIntent.send();
        runUntil(() -> first.is(AuditSession.StageState.ABORTED));
        assertTrue(first.overallCheck.is(AuditSession.StageState.PENDING));
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_refresh).isVisible());

        // A second audit, then the user leaves the screen.
        runUntil(() -> AuditService.isIdle());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_item_refresh));
        runUntil(() -> AuditService.getCurrentSession() != first);
        AuditSession second = AuditService.getCurrentSession();
        // The back press waits until the call stage is ACTIVE, so it must end a running call.
        runUntil(() -> second.callStage.is(AuditSession.StageState.ACTIVE));
        activity.onBackPressed();
        // Leaving the screen aborts the session; the service then drops it and the engine returns
        // to IDLE.
        runUntil(() -> second.is(AuditSession.StageState.ABORTED) && AuditService.isIdle());
        assertNull(AuditService.getCurrentSession());
        assertEquals(Rtcc.Status.IDLE, Rtcc.instance().status());
    }

    @Test
    public void refusedConnectionFailsTheNetworkStageAndTheVerdict() throws Exception {
        grant();
        // The engine rejects "network@network-test"; the audit still ends DONE, with the network
        // stage FAILURE, the call stage ABORTED and a FAILURE verdict.
        RtccEngine.refuse("network@network-test");
        QualityOfServiceActivity activity = open(true);
        runUntil(() -> finished(AuditService.getCurrentSession()));
        AuditSession session = AuditService.getCurrentSession();
        assertTrue(session.is(AuditSession.StageState.DONE));
        assertEquals(AuditSession.MetricStatus.FAILURE, session.networkCheck.evaluate());
        assertTrue(session.callStage.is(AuditSession.StageState.ABORTED));
        assertEquals(AuditSession.MetricStatus.FAILURE, session.overallCheck.evaluate());
        assertEquals(fixture.app.getString(R.string.universal_extras_qos_stepper_results_title_failure),
                text(activity, R.id.universal_extras_quality_results_title));
        // No call ran, so its results section is GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.universal_extras_quality_call_results).getVisibility());
    }

    @Test
    public void refusedReportAbortsTheAuditWithTheUploadMessage() throws Exception {
        grant();
        // The app's backend is gone (connection refused).
        fixture.backend.stop();
        QualityOfServiceActivity activity = open(true);
        runUntil(() -> finished(AuditService.getCurrentSession()));
        AuditSession session = AuditService.getCurrentSession();
        // The call stage completes, but the refused upload aborts the overall check and the
        // session; the share item stays hidden because no report URL came back.
        assertTrue(session.is(AuditSession.StageState.ABORTED));
        assertTrue(session.callStage.is(AuditSession.StageState.DONE));
        assertTrue(session.overallCheck.is(AuditSession.StageState.ABORTED));
        assertEquals(fixture.app.getString(R.string.universal_extras_qos_stepper_results_message_failure_upload),
                text(activity, R.id.universal_extras_quality_results_subtitle));
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_share).isVisible());
    }
}
