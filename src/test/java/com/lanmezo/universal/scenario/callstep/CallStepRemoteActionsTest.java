/*
 * Drives the guest's side of an ACTIVE direct call under Robolectric. Each test has the engine's
 * driver send an in-band action such as START_MUTE or START_SCREENCAST, then polls until the app
 * replies or the camera, share or call state changes. setUp starts the fixture and a direct call,
 * and captures the call, its CallActivity and the current CallSession for the tests to read;
 * tearDown stops the fixture. The ask helper pairs an action with its reply by noting how many
 * messages the engine had already sent before the action goes out. USB devices and the system's
 * capture consent are simulated through DeviceManager and Robolectric shadows.
 */
package com.lanmezo.universal.scenario.callstep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.lanmezo.universal.GuestCallFixture;
import com.lanmezo.universal.call.CallSession;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.internal.ui.ScreenCaptureProducer;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;
import com.lanmezo.universal.internal.view.ProducerView;
import com.lanmezo.universal.internal.view.ScreenshareSender;
import com.lanmezo.uvc.DeviceManager;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.midanex.sdk.Call;
import net.midanex.sdk.FrameSink;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.RtccEngine;
import net.midanex.sdk.event.util.SubscriberExceptionEvent;
import net.midanex.sdk.eventbus.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The agent's remote actions over the data channel during a guest's ACTIVE call, each answered as
 * CallStep says; the engine's driver sends them and reads the replies.
 */
@RunWith(RobolectricTestRunner.class)
public class CallStepRemoteActionsTest {

    /**
     * Set afresh in setUp for each test. screen is the activity that the screencast tests feed
     * results to, and session holds the callState that the collimator and USB tests check.
     */
    private GuestCallFixture guest;
    private Call call;
    private CallSession session;
    private CallActivity screen;

    @Before
    public void setUp() throws Exception {
        // Each test starts from a new fixture and call, and tearDown stops the fixture even when a
        // test fails.
        guest = GuestCallFixture.start();
        call = guest.startDirectCall(GuestCallFixture.DIRECT_LINK);
        screen = guest.callScreen();
        session = CallSession.current();
    }

    @After
    public void tearDown() {
        guest.stop();
    }

    /** The agent sends the action, then waits for the app's reply that starts with the prefix. */
    private String ask(String action, String reply) throws Exception {
        // The count taken before sending is passed to sentText with the prefix. This lets a
        // repeated action, whose reply has the same text as the earlier one, be told apart from
        // it.
        int before = RtccEngine.sent().size();
        RtccEngine.sendInBand(action);
        // Polls until a matching reply appears. The reply is then looked up again because the
        // lambda only yields a boolean.
        guest.expect(reply + " after " + action, () -> GuestCallFixture.sentText(before, reply) != null);
        return GuestCallFixture.sentText(before, reply);
    }

    @Test
    public void muteRequestsMuteTheMicrophoneAndAreConfirmed() throws Exception {
        // The reply confirms the action, and the ShareControl flag shows that it took effect.
        ask("START_MUTE", "STARTED_MUTE");
        assertTrue(call.getShareControl().isRecorderMuted());
        // Already muted: only confirmed.
        ask("START_MUTE", "STARTED_MUTE");
        assertTrue(call.getShareControl().isRecorderMuted());
        ask("STOP_MUTE", "STOPPED_MUTE");
        assertFalse(call.getShareControl().isRecorderMuted());
        // Unmuting while already unmuted must still be answered.
        ask("STOP_MUTE", "STOPPED_MUTE");
    }

    @Test
    public void queriesAreAnsweredWithTheDevicesState() throws Exception {
        // The IP query is answered with the user's server SID. The comparison is exact, so nothing
        // may follow it in the reply.
        assertEquals("IP_ADDRESS:" + Rtcc.instance().user().getServerSid(), ask("GET_IP_ADDRESS", "IP_ADDRESS:"));

        String properties = ask("PROPERTIES", "PROPERTIES:");
        // Properties come back as JSON text and are checked by substring, so these checks depend
        // on the exact key spelling and spacing of the serialized form.
        assertTrue(properties, properties.contains("\"os\":{\"name\":\"android\""));
        assertTrue(properties, properties.contains("\"packagename\":\"com.lanmezo.extras.launcher\""));

        String state = ask("GET_STATE", "STATE:");
        assertTrue(state, state.startsWith("STATE:{"));

        String status = ask("GET_DEVICE_STATUS", "DEVICE_STATUS:");
        assertTrue(status, status.contains("\"network\":"));
    }

    @Test
    public void holdAndSnapshotFreezeTheCamera() throws Exception {
        // The cast holds because the device camera is the video producer until a USB camera is
        // enabled.
        MyVideoProducerCameraView camera = (MyVideoProducerCameraView) call.getAudioControl().getVideoProducer();
        // No reply is awaited for these actions; their effect is read from the camera's paused
        // flag instead.
        RtccEngine.sendInBand("START_HOLD");
        guest.expect("the camera paused", camera::isPaused);
        RtccEngine.sendInBand("STOP_HOLD");
        guest.expect("the camera resumed", () -> !camera.isPaused());
        RtccEngine.sendInBand("SNAPSHOT");
        // SNAPSHOT leaves the camera paused, as hold does.
        guest.expect("the picture held", camera::isPaused);
    }

    @Test
    public void collimatorAndArRequestsAreAnswered() throws Exception {
        ask("START_COLLIMATOR", "STARTED_COLLIMATOR");
        // The reply and session.callState must agree on the collimator.
        assertTrue(session.callState.collimatorStarted);
        ask("STOP_COLLIMATOR", "STOPPED_COLLIMATOR");
        assertFalse(session.callState.collimatorStarted);

        // This device has no ARCore.
        assertEquals("AR_START_IGNORED:{\"reason\":\"unsupported\"}",
                ask("AR_START:{\"unit\":\"cm\"}", "AR_START_IGNORED"));
        // AR_STOP is answered even though AR never started.
        ask("AR_STOP", "AR_STOPPED");
    }

    @Test
    public void theUsbCameraReplacesTheDeviceCameraWhileEnabled() throws Exception {
        // A UVC device is attached so that enabling the USB camera has one to use. The finally
        // block detaches it even if an assertion fails.
        DeviceManager.instance(guest.app).attach("uvc-1");
        try {
            useTheUsbCamera();
        } finally {
            // The camera is unplugged, for the next test's device.
            DeviceManager.instance(guest.app).detach();
        }
    }

    private void useTheUsbCamera() throws Exception {
        guest.host.idle();
        ask("USB_CAMERA_ENABLE", "USB_CAMERA_ENABLED");
        // The producer is swapped after the reply, so the test waits for it instead of checking at
        // once.
        guest.expect("the USB camera as producer", () -> call.getAudioControl().getVideoProducer() instanceof ProducerView);
        ProducerView usb = (ProducerView) call.getAudioControl().getVideoProducer();
        assertTrue(session.callState.usbCameraEnabled);

        // With the camera's permission granted, a zoom value that is not hex is ignored.
        DeviceManager.instance(guest.app).getDevice().requestPermission();
        DeviceManager.instance(guest.app).answerPermission(true);
        HandlerErrors errors = new HandlerErrors();
        // The recorder is registered before the zoom message, so an exception thrown by a handler
        // on the non-hex value is recorded.
        Rtcc.instance().bus().register(errors);
        RtccEngine.sendInBand("ZOOM_CAMERA:0x64");
        // The zoom itself gets no reply to await, so the hold's visible effect on the USB view
        // gives the test something to wait on after it.
        RtccEngine.sendInBand("START_HOLD");
        guest.expect("the USB camera held", usb::isPaused);
        guest.host.idle();
        // Printing the event list in the failure message shows which handler threw.
        assertTrue(errors.events.toString(), errors.events.isEmpty());

        ask("USB_CAMERA_DISABLE", "USB_CAMERA_DISABLED");
        assertFalse(session.callState.usbCameraEnabled);
        // Disabling the USB camera puts the device camera view back as the producer.
        guest.expect("the device camera back", () -> call.getAudioControl().getVideoProducer() instanceof MyVideoProducerCameraView);
    }

    /** Records the exceptions that the bus's subscribers throw. */
    public static final class HandlerErrors {
        /**
         * A copy-on-write list, because the bus may post from another thread while the test reads
         * the list.
         */
        public final List<SubscriberExceptionEvent> events = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onSubscriberException(SubscriberExceptionEvent event) {
            events.add(event);
        }
    }

    /** The agent starts a screencast; the app asks the system for the screen-capture consent. */
    private Intent askToCaptureTheScreen() throws Exception {
        RtccEngine.sendInBand("START_SCREENCAST");
        // Returns the intent that screen started for a result, so the test can deliver the user's
        // answer to it through receiveResult.
        return guest.startedForResult(screen, "the capture request").intent;
    }

    @Test
    public void anAcceptedScreencastIsSharedUntilTheAgentStopsIt() throws Exception {
        // Accepting with RESULT_OK starts the share with a ScreenCaptureProducer.
        shadowOf(screen).receiveResult(askToCaptureTheScreen(), Activity.RESULT_OK, new Intent());
        guest.expect("the screen shared", () -> call.getVideoControl().isSending()
                && call.getVideoControl().getProducer() instanceof ScreenCaptureProducer);

        ask("STOP_SCREENCAST", "STOPPED_SCREENCAST");
        guest.expect("the share stopped", () -> !call.getVideoControl().isSending());
        // Stopping clears the producer as well as the sending flag.
        assertEquals(null, call.getVideoControl().getProducer());
    }

    @Test
    public void aViewSharedBeforeItIsLaidOutReachesTheAgentOnceItHasASize() throws Exception {
        // The web page producer's sender, here on a plain view: Robolectric gives a WebView no size.
        call.getVideoControl().start();
        // Sending is switched on first, so the sender's frames have an open share to go to.
        guest.expect("the share on", () -> call.getVideoControl().isSending());
        View page = new View(screen);
        // The sender is created while the view is still 0 by 0, which is the case this test
        // covers.
        ScreenshareSender sender = new ScreenshareSender(page, new FrameSink.ScreenshareSink(Rtcc.instance(), call));
        try {
            guest.host.idle();
            page.layout(0, 0, 320, 240);
            // The view gets its size only after the sender exists. The main looper then runs a
            // second of virtual time, so that delayed work can send a frame.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The engine records each frame as text with its size.
            guest.expect("the view at the agent", () -> RtccEngine.frames().contains("share 320x240"));
        } finally {
            // Stopping in finally keeps the sender from outliving the test.
            sender.stop();
        }
    }

    @Test
    public void aScreencastTheUserRefusesIsReportedStopped() throws Exception {
        // The system's screen-capture consent, which the user refuses.
        Intent capture = askToCaptureTheScreen();
        // The consent intent must target a component in another package, not one inside the app.
        assertNotNull(capture.getComponent());
        assertFalse(guest.app.getPackageName().equals(capture.getComponent().getPackageName()));
        // The count is taken before the result is delivered, so only a STOPPED_SCREENCAST sent
        // after the refusal is matched.
        int before = RtccEngine.sent().size();
        shadowOf(screen).receiveResult(capture, Activity.RESULT_CANCELED, null);
        guest.expect("STOPPED_SCREENCAST", () -> GuestCallFixture.sentText(before, "STOPPED_SCREENCAST") != null);
        // The call screen stays in front after the refusal.
        assertSame(screen, guest.host.front());
    }
}
