/*
 * Exercises the guest's call screen during an active direct-link call under Robolectric, with the
 * engine's driver playing the agent's console. setUp starts the fixture, gives the device a camera
 * flash, starts the direct call, and keeps the call, its CallActivity and the current CallSession.
 * Tests press bar buttons through the fixture and send in-band and data-channel messages from the
 * agent's side. They then check what the guest sent back through RtccEngine.sent(), the case
 * report's updates on the backend, and the dialogs, views and files the screen produced. Results
 * are awaited through guest.expect, since they arrive asynchronously.
 */
package com.lanmezo.universal.internal.ui;

import static com.lanmezo.universal.GuestCallFixture.dialog;
import static com.lanmezo.universal.GuestCallFixture.fragment;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.lanmezo.universal.GuestCallFixture;
import com.lanmezo.universal.Ids;
import com.lanmezo.universal.R;
import com.lanmezo.universal.call.CallSession;
import com.lanmezo.universal.internal.UniversalFileProvider;
import com.lanmezo.universal.internal.location.LocationRequestDialogFragment;
import com.lanmezo.universal.internal.messaging.MessagesDialogFragment;
import com.lanmezo.universal.internal.proposition.PropositionDialogFragment;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.internal.view.CallButtonBar;
import com.lanmezo.universal.internal.view.CallButtonImageView;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;
import com.lanmezo.universal.ui.IndeterminateImageView;

import host.AndroidHost;
import host.ShadowLocationServices;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.midanex.sdk.AudioControl;
import net.midanex.sdk.AudioModule;
import net.midanex.sdk.Call;
import net.midanex.sdk.RtccEngine;
import net.midanex.sdk.internal.view.VideoProducerCameraView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The call screen during a guest's ACTIVE call from the direct link (use case 41), the engine's
 * driver playing the agent's console.
 */
@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {

    /**
     * Started in setUp and stopped in tearDown.
     */
    private GuestCallFixture guest;
    private Call call;
    /**
     * CallSession.current(), taken after the call has started; supplies the case report id and the
     * callState flags the tests check.
     */
    private CallSession session;
    private CallActivity screen;

    @Before
    public void setUp() throws Exception {
        guest = GuestCallFixture.start();
        // The device's back camera has a torch.
        shadowOf(guest.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // The flash feature is set before the call and its screen exist, so the screen is built
        // with it.
        call = guest.startDirectCall(GuestCallFixture.DIRECT_LINK);
        screen = guest.callScreen();
        session = CallSession.current();
    }

    @After
    public void tearDown() {
        guest.stop();
    }

    // ---------------------------------------------------------------------------------------------

    private CallButtonImageView button(CallButton type) {
        // Looks only on the local bar; the remote bar is a separate bar with its own buttons.
        CallButtonBar bar = screen.findViewById(R.id.universal_call_local_bar);
        return bar.find(type);
    }

    /** Waits until the app has sent the data-channel text to the agent. */
    private void expectSent(String text) throws Exception {
        // Polls sent(text) through the fixture with a readable description of what is awaited.
        guest.expect("the agent to get " + text, () -> sent(text));
    }

    private static boolean sent(String prefix) {
        // A non-null sentText result counts as sent; the argument is matched as a prefix of the
        // sent text.
        return GuestCallFixture.sentText(prefix) != null;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> reportUpdates() {
        // The case report may not exist yet, so a null report gives an empty list; a mutable copy
        // is returned so callers may sort it.
        Map<String, Object> report = guest.backend.caseReport(session.getCaseReportId());
        return report == null ? new ArrayList<>() : new ArrayList<>((List<Map<String, Object>>) report.get("updates"));
    }

    /** The guest's actions reported on the case report, as "name=value". */
    @SuppressWarnings("unchecked")
    private List<String> reportedActions() {
        // Flattens every update's guest actions in backend order, and updates without a guest or
        // actions add nothing. For an action named micro with value on it yields "micro=on"; a
        // null value gives "=null", as in "hangup=null".
        List<String> actions = new ArrayList<>();
        for (Map<String, Object> update : reportUpdates()) {
            Map<String, Object> participant = (Map<String, Object>) update.get("guest");
            if (participant != null && participant.get("actions") != null) {
                for (Map<String, Object> action : (List<Map<String, Object>>) participant.get("actions")) {
                    actions.add(action.get("name") + "=" + action.get("value"));
                }
            }
        }
        return actions;
    }

    private List<String> reportStates() {
        return guest.backend.caseReportStates(session.getCaseReportId());
    }

    /** Whether the view draws the agent's frame of this size and colour (as the host's canvas describes a drawing). */
    private static boolean shows(View view, int width, int height, int color) {
        // Draws the view into an ARGB bitmap of its size. Robolectric's bitmap shadow records the
        // drawing as text, and that text is searched for the frame's description instead of
        // reading pixels.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return shadowOf(bitmap).getDescription().contains(frame(width, height, color));
    }

    private static String frame(int width, int height, int color) {
        // For 64, 48 and Color.RED this gives "Bitmap (64, 48) erased with 0xffff0000", since
        // Integer.toHexString also prints the alpha byte.
        return "Bitmap (" + width + ", " + height + ") erased with 0x" + Integer.toHexString(color);
    }

    // ---------------------------------------------------------------------------------------------

    @Test
    public void showsTheLocalCameraTheRemoteVideoAndTheUseCaseButtons() throws Exception {
        // The guest's bar of the use case, the stop of a share joined before the first share button.
        CallButtonBar bar = screen.findViewById(R.id.universal_call_local_bar);
        // Collects the button types in child order; the expected list fixes both which buttons the
        // use case shows and their order.
        List<CallButton> shown = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            shown.add(((CallButtonImageView) bar.getChildAt(i)).getType());
        }
        assertEquals(Arrays.asList(CallButton.MICRO, CallButton.VIDEO_SOURCE, CallButton.GEOLOCATION,
                CallButton.HANGUP, CallButton.VIDEO, CallButton.AUDIO_SOURCE, CallButton.FLASH,
                CallButton.VIDEO_PAUSE_RESUME, CallButton.SHARE_STOP, CallButton.SHARE_MEDIA, CallButton.SAVE_MEDIA), shown);
        // Each button lies within the screen, where it can be pressed.
        int screenWidth = screen.getWindow().getDecorView().getWidth();
        // Each child must start at or right of 0, have a width, and end within the decor view's
        // width.
        for (int i = 0; i < bar.getChildCount(); i++) {
            int[] at = new int[2];
            bar.getChildAt(i).getLocationOnScreen(at);
            assertTrue(at[0] >= 0 && bar.getChildAt(i).getWidth() > 0 && at[0] + bar.getChildAt(i).getWidth() <= screenWidth);
        }
        // The microphone starts active, geolocation starts disabled, and MICRO is found only on
        // the local bar.
        assertTrue(button(CallButton.MICRO).isActivated());
        assertFalse(button(CallButton.GEOLOCATION).isEnabled());
        assertNull(((CallButtonBar) screen.findViewById(R.id.universal_call_remote_bar)).find(CallButton.MICRO));

        // The local camera previews in the producer's place, and its frames go to the agent.
        MyVideoProducerCameraView cameraView = (MyVideoProducerCameraView) call.getAudioControl().getVideoProducer();
        // Identity comparison: the camera view itself is placed in the producer container.
        assertTrue(cameraView.getParent() == screen.findViewById(R.id.universal_call_producer));
        // The camera opens asynchronously; camera() reads it reflectively.
        guest.expect("the camera open", () -> camera(cameraView) != null);
        // The camera delivers its preview on its own thread.
        Thread preview = new Thread(() -> shadowOf(camera(cameraView)).invokePreviewCallback(new byte[640 * 480 * 3 / 2]));
        // The zero-filled buffer is 640 by 480 pixels at one and a half bytes per pixel. Joining
        // ensures the callback has returned before the frame is awaited.
        preview.start();
        preview.join();
        guest.expect("a local frame at the agent", () -> !RtccEngine.frames().isEmpty());
        // The engine records outgoing frames as text starting with "video ".
        assertTrue(RtccEngine.frames().get(0).startsWith("video "));

        // The agent's video fills the consumer view.
        View consumer = screen.findViewById(R.id.universal_call_consumer);
        // The agent sends a solid 64 by 48 red frame; shows() looks for it in the consumer's
        // drawing.
        RtccEngine.sendVideoFrame(64, 48, Color.RED);
        guest.expect("the remote frame shown", () -> shows(consumer, 64, 48, Color.RED));
    }

    private static Camera camera(VideoProducerCameraView view) {
        try {
            // VideoProducerCameraView keeps its Camera in a private field named camera; a missing
            // field or denied access fails the test with an AssertionError.
            Field field = VideoProducerCameraView.class.getDeclaredField("camera");
            field.setAccessible(true);
            return (Camera) field.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void eachButtonActsOnTheCallAndIsReported() throws Exception {
        // audio, from getShareControl, carries the mute and route state; video, from
        // getAudioControl, carries video pause and the producer.
        AudioModule audio = call.getShareControl();
        AudioControl video = call.getAudioControl();

        // Each press toggles. The first MICRO press mutes the recorder, sends STARTED_MUTE and
        // deactivates the button; the second undoes it with STOPPED_MUTE.
        guest.tap(CallButton.MICRO);
        expectSent("STARTED_MUTE");
        assertTrue(audio.isRecorderMuted());
        assertFalse(button(CallButton.MICRO).isActivated());
        guest.tap(CallButton.MICRO);
        expectSent("STOPPED_MUTE");
        assertFalse(audio.isRecorderMuted());

        guest.tap(CallButton.VIDEO);
        // Pausing and resuming are awaited rather than asserted at once.
        guest.expect("the video paused", video::isVideoPaused);
        guest.tap(CallButton.VIDEO);
        guest.expect("the video resumed", () -> !video.isVideoPaused());

        // The call starts on the back camera, where FLASH is enabled; switching to the front
        // camera disables it.
        assertEquals(AudioControl.CameraSource.BACK, call.getParameters().getCameraSource());
        assertTrue(button(CallButton.FLASH).isEnabled());
        guest.tap(CallButton.FLASH);
        assertTrue(call.getParameters().isFlash());
        guest.tap(CallButton.VIDEO_SOURCE);
        assertEquals(AudioControl.CameraSource.FRONT, call.getParameters().getCameraSource());
        assertFalse(button(CallButton.FLASH).isEnabled());

        // The route before the press. One press moves to route.next(), and the text sent depends
        // on whether that route is HEADSET.
        AudioModule.AudioRoute route = audio.getRoute();
        guest.tap(CallButton.AUDIO_SOURCE);
        assertEquals(route.next(), audio.getRoute());
        expectSent(route.next() == AudioModule.AudioRoute.HEADSET ? "CHANGED_SOUND_TO_HEADSET" : "CHANGED_SOUND_TO_SPEAKER");

        MyVideoProducerCameraView camera = (MyVideoProducerCameraView) video.getVideoProducer();
        // VIDEO_PAUSE_RESUME pauses the camera view itself and activates the button, whereas
        // VIDEO's pause is read from the audio control.
        guest.tap(CallButton.VIDEO_PAUSE_RESUME);
        assertTrue(camera.isPaused());
        assertTrue(button(CallButton.VIDEO_PAUSE_RESUME).isActivated());
        guest.tap(CallButton.VIDEO_PAUSE_RESUME);
        assertFalse(camera.isPaused());

        // Hanging up ends the call and destroys the screen; the reports are checked only after all
        // ten presses.
        guest.tap(CallButton.HANGUP);
        guest.expect("the call ended", () -> call.getStatus() == Call.CallStatus.ENDED);
        guest.expect("the call screen closed", screen::isDestroyed);

        // Each press is reported with the state before it (the reports may reach the backend in any order).
        List<String> expected = Arrays.asList("micro=on", "micro=off", "pause=off", "pause=off", "remote-light=on",
                "toggle-camera=rear", "toggle-speaker=null", "pause=on", "pause=off", "hangup=null");
        // Waits for the count to match, then compares sorted copies. Arrival order does not
        // matter, but sorting keeps duplicates, so both pause=off entries must arrive.
        guest.expect("the presses reported", () -> reportedActions().size() == expected.size());
        List<String> actions = reportedActions();
        Collections.sort(actions);
        List<String> sorted = new ArrayList<>(expected);
        Collections.sort(sorted);
        assertEquals(sorted, actions);
    }

    @Test
    public void agentMessageShowsAndTheGuestsReplyReachesTheAgent() throws Exception {
        // MESSAGING: followed by JSON from agent1; the overlay shows its content.
        RtccEngine.sendInBand("MESSAGING:{\"uid\":\"agent1\",\"content\":\"Show me the meter\",\"timestamp\":1}");
        guest.expect("the message in the overlay", () -> guest.host.screenTexts().contains("Show me the meter"));

        // Reply from the overlay's quick actions opens the chat, with the agent's message in it.
        View reply = screen.findViewById(Ids.universal_messages_quick_action_reply);
        reply.performClick();
        guest.expect("the chat", () -> dialog(screen, MessagesDialogFragment.class) != null
                && dialog(screen, MessagesDialogFragment.class).isShowing());
        Dialog chat = dialog(screen, MessagesDialogFragment.class);
        guest.expect("the message in the chat", () -> AndroidHost.texts(chat.findViewById(Ids.universal_messages_recyclerview)).contains("Show me the meter"));
        // With the chat open, the overlay no longer shows the message.
        assertFalse(guest.host.screenTexts().contains("Show me the meter"));

        EditText input = chat.findViewById(Ids.universal_messages_input);
        input.setText("Here it is");
        chat.findViewById(Ids.universal_messages_send).performClick();
        guest.host.idle();
        expectSent("MESSAGING:");
        // The reply goes out as a MESSAGING: text whose JSON content is the typed text; the input
        // is then cleared and the backend gets chat-message-sent.
        assertTrue(RtccEngine.sent().stream().anyMatch(m -> m.text() != null && m.text().startsWith("MESSAGING:")
                && m.text().contains("\"content\":\"Here it is\"")));
        assertEquals("", input.getText().toString());
        guest.expect("the chat message reported", () -> reportStates().contains("chat-message-sent"));
    }

    @Test
    public void aChatMessageIsCutToWhatTheChannelCarries() throws Exception {
        MessagesDialogFragment.show(screen.getSupportFragmentManager());
        guest.expect("the chat", () -> dialog(screen, MessagesDialogFragment.class) != null);
        Dialog chat = dialog(screen, MessagesDialogFragment.class);
        EditText input = chat.findViewById(Ids.universal_messages_input);
        StringBuilder text = new StringBuilder();
        // 2000 x characters. The check expects the sent content to be exactly the first limit of
        // them, limit being the resource universal_messages_max_input_length.
        for (int i = 0; i < 2000; i++) {
            text.append('x');
        }
        input.setText(text);
        chat.findViewById(Ids.universal_messages_send).performClick();
        guest.host.idle();
        expectSent("MESSAGING:");
        int limit = screen.getResources().getInteger(R.integer.universal_messages_max_input_length);
        // The closing quote right after the cut text makes the match exact, so a longer content
        // would not match.
        assertTrue(RtccEngine.sent().stream().anyMatch(m -> m.text() != null
                && m.text().contains("\"content\":\"" + text.substring(0, limit) + "\"")));
    }

    /**
     * A proposition in created state, with a title, a required signature, a custom accept label,
     * one field and one extra.
     */
    private static final String PROPOSITION = "PROPOSITION:{\"id\":\"p1\",\"state\":\"created\","
            + "\"template\":{\"title\":\"Repair offer\",\"signature-required\":true,\"accept-label\":\"I agree\"},"
            + "\"fields\":[{\"key\":\"Price\",\"value\":\"120 EUR\"}],\"extras\":[{\"key\":\"Valid until\",\"value\":\"Friday\"}]}";

    private Dialog awaitProposition() throws Exception {
        // Sent as a data-channel message of type 1337 from the agent; a later test shows that type
        // 1 with the same text shows nothing.
        RtccEngine.sendMessage(GuestCallFixture.AGENT, 1337, PROPOSITION);
        guest.expect("the proposition", () -> dialog(screen, PropositionDialogFragment.class) != null);
        Dialog dialog = dialog(screen, PropositionDialogFragment.class);
        List<String> texts = AndroidHost.texts(dialog.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Repair offer"));
        // Fields and extras are rendered as key: value, joined by a blank line.
        assertTrue(texts.toString(), texts.contains("Price: 120 EUR\n\nValid until: Friday"));
        assertTrue(texts.toString(), texts.contains("I agree"));
        return dialog;
    }

    @Test
    public void aPropositionIsAcceptedWithADrawnSignature() throws Exception {
        Dialog dialog = awaitProposition();
        // Accepting reports accepted at once and, with signature-required set, reveals the
        // signature pad; the wait ensures the pad has been laid out.
        dialog.findViewById(R.id.universal_proposition_accept).performClick();
        View pad = dialog.findViewById(R.id.universal_proposition_signature);
        guest.expect("the signature pad", () -> pad.getVisibility() == View.VISIBLE && pad.getWidth() > 0);
        assertEquals(Collections.singletonList("accepted"), guest.backend.propositionStates("p1"));

        long now = SystemClock.uptimeMillis();
        // One drawn stroke (down, move, up); after it the confirm button is enabled.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 120, 80, 0));
        View confirm = dialog.findViewById(R.id.universal_proposition_confirm);
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        guest.expect("the signature uploaded", () -> guest.backend.signature("p1") != null);
        // A PNG of the pad's size.
        byte[] signature = guest.backend.signature("p1");
        // Bytes 1 to 3 of a PNG signature spell PNG, and the header width is the big-endian int at
        // offset 16, which must equal the pad's width.
        assertEquals("PNG", new String(signature, 1, 3, java.nio.charset.StandardCharsets.US_ASCII));
        assertEquals(pad.getWidth(), java.nio.ByteBuffer.wrap(signature, 16, 4).getInt());
        guest.expect("the dialog closed", () -> fragment(screen, PropositionDialogFragment.class) == null);
        // Closing clears the session's pending proposition.
        assertNull(session.callState.proposition);
    }

    @Test
    public void theProgressShownAgainWhileItFadesOutStaysShown() throws Exception {
        Dialog dialog = awaitProposition();
        IndeterminateImageView progress = dialog.findViewById(R.id.universal_proposition_progress);
        // As the dialog does for a request, its answer, and a next request before the fade-out ends.
        progress.fadeIn();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        progress.fadeOut(true);
        progress.fadeIn();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(1f, progress.getAlpha(), 0f);
    }

    @Test
    public void theProgressStopsWhenThePropositionCloses() throws Exception {
        Dialog dialog = awaitProposition();
        IndeterminateImageView progress = dialog.findViewById(R.id.universal_proposition_progress);
        // Records, at detach time, whether the progress drawable is still running; it stays null
        // if the view never detaches.
        AtomicReference<Boolean> runningWhenDetached = new AtomicReference<>();
        progress.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
            }

            @Override public void onViewDetachedFromWindow(View view) {
                runningWhenDetached.set(progress.getIndeterminateDrawable().isStarted());
            }
        });
        dialog.findViewById(R.id.universal_proposition_deny).performClick();
        // Denying starts the progress while the request runs; it must be stopped by the time the
        // view leaves the window.
        assertTrue(progress.getIndeterminateDrawable().isStarted());
        guest.expect("the dialog closed", () -> fragment(screen, PropositionDialogFragment.class) == null);
        assertEquals(Boolean.FALSE, runningWhenDetached.get());
    }

    @Test
    public void aDeniedPropositionIsCanceled() throws Exception {
        Dialog dialog = awaitProposition();
        dialog.findViewById(R.id.universal_proposition_deny).performClick();
        guest.expect("the dialog closed", () -> fragment(screen, PropositionDialogFragment.class) == null);
        // Deny reports canceled and uploads no signature.
        assertEquals(Collections.singletonList("canceled"), guest.backend.propositionStates("p1"));
        assertNull(guest.backend.signature("p1"));
    }

    @Test
    public void anUnreadablePropositionOrOneOfAnotherTypeShowsNothing() throws Exception {
        // Truncated JSON first, then a valid proposition sent with type 1 instead of 1337.
        RtccEngine.sendMessage(GuestCallFixture.AGENT, 1337, "PROPOSITION:{\"id\":\"p2\",\"state\":");
        RtccEngine.sendMessage(GuestCallFixture.AGENT, 1, PROPOSITION);
        // A message sent after them shows they were handled.
        RtccEngine.sendInBand("MESSAGING:{\"uid\":\"agent1\",\"content\":\"After\",\"timestamp\":1}");
        guest.expect("the later message", () -> guest.host.screenTexts().contains("After"));
        assertNull(fragment(screen, PropositionDialogFragment.class));
        assertNull(session.callState.proposition);
    }

    // ---------------------------------------------------------------------------------------------

    private AlertDialog awaitLocationPrompt() throws Exception {
        // START_LOCATION in band makes the screen show the LocationRequestDialogFragment prompt.
        RtccEngine.sendInBand("START_LOCATION");
        guest.expect("the location prompt", () -> dialog(screen, LocationRequestDialogFragment.class) != null);
        return (AlertDialog) dialog(screen, LocationRequestDialogFragment.class);
    }

    private static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The location permission granted, the GPS on, and a first fix. */
    private LocationManager gpsWithAFix() {
        // The first fix is at 48.85, 2.35 with an accuracy of 30.
        shadowOf(guest.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) guest.app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(fix(48.85, 2.35, 30));
        return locations;
    }

    @Test
    public void theLocationGoesToTheAgentUntilItIsStopped() throws Exception {
        LocationManager locations = gpsWithAFix();

        awaitLocationPrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The LOCATION: text starts with latitude,longitude; the fields after that are not
        // matched.
        guest.expect("a fix at the agent", () -> sent("LOCATION:48.85,2.35,"));
        assertTrue(session.callState.locationShared);
        // A later fix with an accuracy of 10 instead of 30 is sent too.
        shadowOf(locations).simulateLocation(fix(48.86, 2.36, 10));
        guest.expect("the better fix at the agent", () -> sent("LOCATION:48.86,2.36,"));

        RtccEngine.sendInBand("STOP_LOCATION");
        // Stopping reports gps-sent and clears locationShared; a fix after that must send nothing.
        guest.expect("the location report", () -> reportStates().contains("gps-sent"));
        assertFalse(session.callState.locationShared);
        // The count of messages sent so far, passed to sentText so that earlier LOCATION: texts
        // are not counted.
        int before = RtccEngine.sent().size();
        shadowOf(locations).simulateLocation(fix(48.87, 2.37, 5));
        guest.host.idle();
        assertNull(GuestCallFixture.sentText(before, "LOCATION:"));
        // The best fix is reported.
        for (Map<String, Object> update : reportUpdates()) {
            // Of the fixes with accuracy 30 and 10, the report must hold the one with accuracy 10,
            // at latitude 48.86.
            if ("gps-sent".equals(update.get("state"))) {
                @SuppressWarnings("unchecked")
                Map<String, Object> gps = ((List<Map<String, Object>>) ((Map<String, Object>) update.get("guest")).get("gps")).get(0);
                assertEquals(48.86, ((Number) gps.get("latitude")).doubleValue(), 1e-9);
                assertEquals(10, ((Number) gps.get("accuracy")).doubleValue(), 1e-9);
            }
        }
    }

    @Test
    public void aLocationStoppedBeforeTheSettingsCheckEndsIsNeverSent() throws Exception {
        LocationManager locations = gpsWithAFix();
        // The device takes its time to check the location settings.
        ShadowLocationServices.holdSettingsChecks();
        try {
            // While the check is held, the prompt is accepted and sharing is then stopped.
            // Releasing in finally frees the checks even when an expectation fails.
            awaitLocationPrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            guest.expect("the location shared", () -> session.callState.locationShared);
            RtccEngine.sendInBand("STOP_LOCATION");
            guest.expect("the location stopped", () -> !session.callState.locationShared);
        } finally {
            ShadowLocationServices.releaseSettingsChecks();
        }
        // The released checks complete now; a fix after that must still not be sent, because
        // sharing was stopped first.
        guest.host.idle();
        shadowOf(locations).simulateLocation(fix(48.86, 2.36, 10));
        guest.host.idle();
        assertFalse(sent("LOCATION:"));
    }

    @Test
    public void aDeclinedLocationPromptIsToldToTheAgent() throws Exception {
        shadowOf(guest.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Declining the prompt sends LOCATION_POPUP_DENY and never starts sharing.
        awaitLocationPrompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        expectSent("LOCATION_POPUP_DENY");
        assertFalse(session.callState.locationShared);
        assertFalse(sent("LOCATION:"));
    }

    @Test
    public void aLocationPermissionRefusedIsToldToTheAgent() throws Exception {
        shadowOf(guest.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission denied, accepting the prompt makes the screen request
        // ACCESS_FINE_LOCATION.
        awaitLocationPrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        guest.host.idle();
        // The system asks the user, who refuses.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // Feeds the refusal back as the system would, with the request's own code.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        expectSent("LOCATION_SERVICES_DENY");
        assertFalse(session.callState.locationShared);
        assertFalse(sent("LOCATION:"));
    }

    // ---------------------------------------------------------------------------------------------

    /** The guest picks the item of the share dialog; the chooser of the app it opens is returned. */
    private Intent choose(int item) throws Exception {
        // Each call opens the share dialog anew and checks that shareDialogShown is set; the item
        // is picked by position.
        guest.tap(CallButton.SHARE_MEDIA);
        guest.expect("the share dialog", () -> dialog(screen, ShareMediaDialog.class) != null && dialog(screen, ShareMediaDialog.class).isShowing());
        assertTrue(session.callState.shareDialogShown);
        ListView list = ((AlertDialog) dialog(screen, ShareMediaDialog.class)).getListView();
        list.performItemClick(list.getChildAt(item), item, item);
        guest.host.idle();
        // The screen starts the picker for a result wrapped in a chooser, and the wrapped intent
        // is what is returned.
        Intent chooser = guest.startedForResult(screen, "the picker").intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareMediaOpensTheCameraAndGalleryPickers() throws Exception {
        Intent camera = choose(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera app writes the picture through the app's file provider.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri uses the app's file provider authority, and the camera app is granted
        // write permission on it.
        assertEquals(UniversalFileProvider.getAuthority(guest.app), output.getAuthority());
        assertTrue((camera.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);

        Intent picture = choose(1);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picture.getAction());
        assertEquals("image/*", picture.getType());
        Intent video = choose(2);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, video.getAction());
        assertEquals("video/*", video.getType());
        // Each of the three picks reports remote-picker=selecting.
        guest.expect("the presses reported", () -> reportedActions().size() == 3);
        assertEquals(Arrays.asList("remote-picker=selecting", "remote-picker=selecting", "remote-picker=selecting"),
                reportedActions());
    }

    @Test
    public void savePictureStoresTheRemoteVideoWithItsMetadata() throws Exception {
        View consumer = screen.findViewById(R.id.universal_call_consumer);
        RtccEngine.sendVideoFrame(96, 72, Color.BLUE);
        guest.expect("the remote frame shown", () -> shows(consumer, 96, 72, Color.BLUE));

        // Saves what the consumer view shows, under universal/pictures in the app's files
        // directory.
        guest.tap(CallButton.SAVE_MEDIA);
        File pictures = new File(guest.app.getFilesDir(), "universal/pictures");
        // The picture is written first, then its metadata.
        guest.expect("the picture saved", () -> find(pictures, ".meta") != null && text(find(pictures, ".meta")).endsWith("}"));
        byte[] png = java.nio.file.Files.readAllBytes(find(pictures, ".png").toPath());
        // A PNG of the remote video's size.
        assertEquals("PNG", new String(png, 1, 3, java.nio.charset.StandardCharsets.US_ASCII));
        // Width at offset 16 and height at offset 20 of the PNG header, compared with the consumer
        // view's size.
        assertEquals(consumer.getWidth(), java.nio.ByteBuffer.wrap(png, 16, 4).getInt());
        assertEquals(consumer.getHeight(), java.nio.ByteBuffer.wrap(png, 20, 4).getInt());
        String meta = text(find(pictures, ".meta"));
        // The metadata names the video origin, local storage and this session's case report.
        assertTrue(meta, meta.contains("\"origin\":\"VIDEO\""));
        assertTrue(meta, meta.contains("\"storage\":\"LOCAL\""));
        assertTrue(meta, meta.contains("\"caseReportId\":\"" + session.getCaseReportId() + "\""));
    }

    private static String text(File file) {
        // Reads the whole file as UTF-8; an I/O failure is rethrown unchecked, so the lambda in
        // the wait above needs no checked exception.
        try {
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static File find(File dir, String suffix) {
        // listFiles returns null for a missing directory, so find returns null and the wait above
        // keeps polling.
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        for (File file : files) {
            // Depth-first: returns the first file, in listFiles order, whose name ends with
            // suffix, searching subdirectories as it goes.
            File found = file.isDirectory() ? find(file, suffix) : file.getName().endsWith(suffix) ? file : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
