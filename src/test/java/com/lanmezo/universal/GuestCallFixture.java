package com.lanmezo.universal;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.messaging.RemoteMessage;
import com.lanmezo.universal.event.CallReportEvent;
import com.lanmezo.universal.fcm.FcmListenerService;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.internal.view.CallButtonImageView;
import com.lanmezo.universal.permission.PermissionChecker;
import com.lanmezo.universal.permission.PermissionsActivity;
import com.lanmezo.universal.scenario.Scenario;

import host.AndroidHost;
import host.RestBackend;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.RtccEngine;
import net.midanex.sdk.eventbus.Subscribe;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A guest's call from a link, as the tests of the call's jobs start it: the REST backend stand-in
 * with its seed, the app pointed at it and its process started, a link delivered as a browser
 * sends it, the consent accepted and the permissions granted as a user taps them, and the agent's
 * side (the engine stand-in's driver) answering, until the call is ACTIVE. The tests of the
 * agent's and the launcher's jobs start the app the same way, and use the agent's registration link
 * and pushes.
 */
public final class GuestCallFixture {

    /** The seeded agent's uid, the far side of the seeded references. */
    public static final String AGENT = "agent1";
    /** The seeded direct-call reference (use case 41: consent, survey, conference attendees). */
    public static final String DIRECT_LINK = "https://app.service.example/mobile/ref-direct";
    /** The seeded agent's registration link (temporary token agent-temp-1). */
    public static final String REGISTER_LINK = "https://app.service.example/register/agent-temp-1";
    /** The meeting point of the seeded conference 10, which the seeded invitation link joins. */
    public static final String CONFERENCE = "mpconf100000000000000000000000";

    public final Application app = RuntimeEnvironment.getApplication();
    public final RestBackend backend;
    public final AndroidHost host;
    /** The CallReportEvents the app posted. */
    public final CallReports callReports = new CallReports();
    /** The simple names of the activities the app created, in order. */
    public final List<String> screens = new CopyOnWriteArrayList<>();

    private GuestCallFixture(java.io.File seed) throws Exception {
        backend = RestBackend.start(seed);
        RestBackend.pointAppAt(app, backend.baseUrl());
        app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) {
                screens.add(activity.getClass().getSimpleName());
            }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
        host = new AndroidHost().startProcess();
        Rtcc.instance().bus().register(callReports);
    }

    /** The backend, the app's setting pointed at it and the app's process started. Stop in @After. */
    public static GuestCallFixture start() throws Exception {
        return start(new java.io.File(RestBackend.DEFAULT_SEED));
    }

    /** The same, with the backend seeded from another seed file. */
    public static GuestCallFixture start(java.io.File seed) throws Exception {
        return new GuestCallFixture(seed);
    }

    public void stop() {
        backend.stop();
    }

    /** Delivers a VIEW intent for the link, as a browser does. */
    public void open(String link) throws Exception {
        host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE));
    }

    /** The launcher icon tapped: the app's launcher activity started. */
    public Activity launch() throws Exception {
        return host.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
    }

    /** The seeded agent registered through its link, until the app's success toast. */
    public void registerAgent() throws Exception {
        open(REGISTER_LINK);
        if (!toastShown(R.string.universal_agent_registration_success)) {
            throw new AssertionError("Timed out waiting for the registration");
        }
    }

    /** Idles the app until the latest toast has the text; false after 10 s. */
    public boolean toastShown(int text) throws Exception {
        return await(() -> app.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Idles the app (main looper, started activities and services) until the condition holds; false after 10 s. */
    public boolean await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            host.idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    /** Like await, but throws when the condition does not come. */
    public void expect(String what, BooleanSupplier condition) throws Exception {
        if (!await(condition)) {
            throw new AssertionError("Timed out waiting for " + what + "; screen " + host.front() + " " + host.screenTexts());
        }
    }

    /** The scenario running, or null. */
    public Scenario scenario() {
        return UniversalSdk.getScenarioManager().getScenario();
    }

    /** The call of the engine's client, or null. */
    public Call call() {
        return Rtcc.instance().call().getCall();
    }

    /** True once the call exists and has the status. */
    public boolean callIs(Call.CallStatus status) {
        Call call = call();
        return call != null && call.getStatus() == status;
    }

    /** The consent dialog of the loading screen: waits for it, then taps its button. */
    public void answerConsent(boolean accept) throws Exception {
        expect("the consent dialog", () -> consentButton(accept) != null);
        consentButton(accept).performClick();
        host.idle();
    }

    private static Button consentButton(boolean accept) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            return ((AlertDialog) dialog).getButton(accept ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
        }
        return null;
    }

    /** The permission request in front: the user taps "allow" (or "deny") for each permission. */
    public void answerPermissions(boolean grant) throws Exception {
        expect("the permission request", () -> host.front() instanceof PermissionsActivity);
        Activity activity = host.front();
        String[] permissions = PermissionChecker.REQUIRED_PERMISSIONS;
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            shadowOf(app).grantPermissions(permissions);
        }
        ((PermissionsActivity) activity).onRequestPermissionsResult(1, permissions, results);
        host.idle();
    }

    /**
     * The direct link's call up to ACTIVE: the link opened, consent accepted, permissions granted,
     * and the agent calling the guest back on its direct request.
     */
    public Call startDirectCall(String link) throws Exception {
        open(link);
        answerConsent(true);
        answerPermissions(true);
        expect("the direct request", () -> sentText("@DIRECT_REQUEST@") != null);
        RtccEngine.call(AGENT, true);
        return awaitActive();
    }

    /**
     * The invitation link's conference up to ACTIVE: the agent hosting the conference's meeting
     * point, the link opened, consent accepted, permissions granted, and the agent accepting the guest.
     */
    public Call startInvitationCall() throws Exception {
        RtccEngine.hostMeetingPoint(CONFERENCE, AGENT, "Agent One");
        open("https://app.service.example/mobile/ref-invitation?invitation=1");
        answerConsent(true);
        answerPermissions(true);
        agentAccepts(CONFERENCE);
        return call();
    }

    /** Waits for the call ACTIVE and returns it. */
    public Call awaitActive() throws Exception {
        expect("the call ACTIVE", () -> callIs(Call.CallStatus.ACTIVE));
        return call();
    }

    /** Waits for the call screen in front and returns it. */
    public CallActivity callScreen() throws Exception {
        expect("the call screen", () -> host.front() instanceof CallActivity);
        return (CallActivity) host.front();
    }

    /** Waits for the next activity the screen started for a result (request code 0 or more) and returns it. */
    public ShadowActivity.IntentForResult startedForResult(Activity screen, String what) throws Exception {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        expect(what, () -> {
            ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
            started[0] = next != null && next.requestCode >= 0 ? next : started[0];
            return started[0] != null;
        });
        return started[0];
    }

    /** The screen's fragment of this type, or null. */
    public static Fragment fragment(FragmentActivity screen, Class<? extends Fragment> type) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        return null;
    }

    /** The dialog of the screen's dialog fragment of this type, or null. */
    public static Dialog dialog(FragmentActivity screen, Class<? extends DialogFragment> type) {
        Fragment fragment = fragment(screen, type);
        return fragment == null ? null : ((DialogFragment) fragment).getDialog();
    }

    /**
     * The agent accepts the guest on its meeting point as soon as the guest's join request reaches
     * it, until the call is ACTIVE.
     */
    public void agentAccepts(String meetingPoint) throws Exception {
        expect("the guest in the meeting point", () -> {
            RtccEngine.acceptOnMeetingPoint(meetingPoint);
            return callIs(Call.CallStatus.ACTIVE);
        });
    }

    /** The first data-channel text the app sent that starts with the prefix, or null. */
    public static String sentText(String prefix) {
        return sentText(0, prefix);
    }

    /** The same among the texts sent from this index of RtccEngine.sent() on. */
    public static String sentText(int from, String prefix) {
        List<RtccEngine.Message> sent = RtccEngine.sent();
        for (int i = from; i < sent.size(); i++) {
            String text = sent.get(i).text();
            if (text != null && text.startsWith(prefix)) {
                return text;
            }
        }
        return null;
    }

    /** The notification the app shows under the id, or null. */
    public Notification notification(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    /** The app's FcmListenerService, created as Android does for the first push. */
    public FcmListenerService fcm() {
        if (fcm == null) {
            fcm = Robolectric.buildService(FcmListenerService.class).create().get();
        }
        return fcm;
    }

    private FcmListenerService fcm;

    /** A push of this type from Firebase, delivered to the app's FcmListenerService. */
    public void push(String type, String json) throws Exception {
        fcm().onMessageReceived(new RemoteMessage.Builder("1234@gcm.googleapis.com").addData(type, json).build());
        host.idle();
    }

    /** A push of this type as Google Play services delivers it: a RECEIVE broadcast with the message's data. */
    public void broadcastPush(String type, String json) throws Exception {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("from", "1234").putExtra(type, json));
        host.idle();
    }

    /** The data of a guest-ready push. */
    public static String guestReady(String pincode, int usecase, String caseReport, String guestUid) {
        return "{\"pincode\":\"" + pincode + "\",\"usecase\":" + usecase + ",\"case-report-id\":\"" + caseReport
                + "\",\"guest-uid\":\"" + guestUid + "\",\"rtcc-token\":\"a1b2c3d4e5f6\"}";
    }

    /**
     * The registered agent accepts a guest-ready push and the guest joins: camera and microphone
     * allowed, the push for the seeded pincode 123456 (use case 42, case report cr-pin-1, guest-1)
     * delivered, its notification's accept action sent, and once the app has fetched the use case,
     * guest-1 joining the pincode's meeting point.
     */
    public void acceptGuestReady() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        push("guest-ready", guestReady("123456", 42, "cr-pin-1", "guest-1"));
        String title = app.getString(ReportStrings.universal_agent_notification_guest_ready_title);
        expect("the guest-ready notification", () -> notifications(title).size() == 1);
        notifications(title).get(0).actions[0].actionIntent.send();
        expect("the use case", () -> !backend.calls("GET", "v2/usecases/42").isEmpty());
        RtccEngine.joinMeetingPoint("mppin1000000000000000000000000", "guest-1", "Guest");
    }

    /** The notifications the app shows with this title. */
    public List<Notification> notifications(String title) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = new java.util.ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                shown.add(notification);
            }
        }
        return shown;
    }

    /** The first case report created on the backend for the call reference, or null. */
    public String caseReportId(String reference) {
        for (String id : backend.caseReportIds()) {
            if (reference.equals(backend.caseReport(id).get("call-reference"))) {
                return id;
            }
        }
        return null;
    }

    /** The guest taps the call screen's button of this type, first tapping the video to show the bars. */
    public void tap(CallButton type) throws Exception {
        expect("the " + type + " button", () -> button(host.front().getWindow().getDecorView(), type) != null);
        View button = button(host.front().getWindow().getDecorView(), type);
        if (!button.isShown()) {
            host.front().findViewById(R.id.universal_call_video).performClick();
        }
        button.performClick();
        host.idle();
    }

    private static View button(View view, CallButton type) {
        if (view instanceof CallButtonImageView && ((CallButtonImageView) view).getType() == type) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = button(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The agent's side tells the backend a state of a case report, as the agent's app does: it
     * signs in with the seeded temporary token, then updates the report through the agent API.
     */
    public void agentReports(String caseReportId, String state) throws Exception {
        String token = agentToken;
        if (token == null) {
            String reply = send("POST", "v2/authorization-tokens", null,
                    "{\"data\":{\"type\":\"authorization-tokens\",\"attributes\":{\"temporary-token\":\"agent-temp-1\"}}}");
            java.util.regex.Matcher id = java.util.regex.Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"").matcher(reply);
            id.find();
            token = agentToken = id.group(1);
        }
        send("PUT", "v1.7/user/case-reports/" + caseReportId, token, "{\"case-report\":{\"state\":\"" + state + "\"}}");
    }

    private String agentToken;

    private String send(String method, String path, String token, String body) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(backend.baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            connection.setRequestProperty("X-Authorization-Token", token);
        }
        connection.getOutputStream().write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        if (connection.getResponseCode() >= 300) {
            throw new AssertionError(method + " " + path + " answered " + connection.getResponseCode());
        }
        java.io.InputStream in = connection.getResponseCode() == 204 ? null : connection.getInputStream();
        return in == null ? "" : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Records the app's CallReportEvents (the bus calls public methods of public classes only). */
    public static final class CallReports {
        public final List<CallReportEvent> events = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onCallReportEvent(CallReportEvent event) {
            events.add(event);
        }
    }
}
