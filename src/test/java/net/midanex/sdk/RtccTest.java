package net.midanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.midanex.sdk.event.acd.AcdQueueEvent;
import net.midanex.sdk.event.acd.AcdReadyEvent;
import net.midanex.sdk.event.call.ParticipantsEvent;
import net.midanex.sdk.event.call.RecordingEvent;
import net.midanex.sdk.event.call.ScreenshareEvent;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.datachannel.DataChannelInBandEvent;
import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;
import net.midanex.sdk.event.meetingpoint.RequestEvent;
import net.midanex.sdk.event.presence.RegistrationEvent;
import net.midanex.sdk.eventbus.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's jobs through Rtcc's public API, as the app calls it, against the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RtccTest {
  private static final String MPID = "abcdefghij0123456789ABCDEFGHIJ";

  /** Every SDK event the tests look at, in arrival order (the bus matches exact classes). */
  public static class Recorder {
    /**
     * Delivery threads add to this list while the test thread iterates it in of(); copy-on-write
     * iteration works on a snapshot and does not throw ConcurrentModificationException.
     */
    final List<Object> events = new CopyOnWriteArrayList<>();

    /**
     * There is one method per event class because the bus matches exact classes, so an event class
     * without its own method here is never recorded.
     */
    @Subscribe public void on(Rtcc.Status e) { events.add(e); }
    @Subscribe public void on(Rtcc.Error e) { events.add(e); }
    @Subscribe public void on(RegistrationEvent e) { events.add(e); }
    @Subscribe public void on(StatusEvent e) { events.add(e); }
    @Subscribe public void on(ScreenshareEvent e) { events.add(e); }
    @Subscribe public void on(RecordingEvent e) { events.add(e); }
    @Subscribe public void on(ParticipantsEvent e) { events.add(e); }
    @Subscribe public void on(DataChannelOutOfBandEvent e) { events.add(e); }
    @Subscribe public void on(DataChannelInBandEvent e) { events.add(e); }
    @Subscribe public void on(RequestEvent e) { events.add(e); }
    @Subscribe public void on(AcdQueueEvent e) { events.add(e); }
    @Subscribe public void on(AcdReadyEvent e) { events.add(e); }

    <T> List<T> of(Class<T> type) {
      List<T> found = new ArrayList<>();
      for (Object e : events) if (type.isInstance(e)) found.add(type.cast(e));
      return found;
    }
  }

  /** A remote participant's screen: keeps the frames it gets. */
  static class Screen implements ParticipantConsumer {
    final List<String> frames = new CopyOnWriteArrayList<>();
    Participant participant;
    boolean started;

    @Override public void onBind(Call call, Participant participant) { this.participant = participant; }
    @Override public void onUnbind() { participant = null; }
    @Override public void onStart() { started = true; }
    @Override public void onStop() { started = false; }
    @Override public boolean isStarted() { return started; }
    /**
     * Records each frame as "WxH" plus the hex ARGB of its top-left pixel; for example, a 64x48
     * red frame gives "64x48 ffff0000".
     */
    @Override public void onFrame(Frame frame) {
      frames.add(frame.bitmap.getWidth() + "x" + frame.bitmap.getHeight() + " " + Integer.toHexString(frame.bitmap.getPixel(0, 0)));
    }
    @Override public Participant participant() { return participant; }
  }

  /** A camera: keeps the sink the call hands it. */
  static class Camera implements VideoProducer {
    /**
     * volatile because the call writes the sink on bind while a separate sender thread in the
     * tests reads it.
     */
    volatile FrameSink.VideoSink sink;
    boolean started;

    @Override public void onBind(Call call, FrameSink.VideoSink sink) { this.sink = sink; }
    @Override public void onUnbind() { sink = null; }
    @Override public void onStart() { started = true; }
    @Override public void onStop() { started = false; }
    @Override public boolean isStarted() { return started; }
  }

  private final Recorder events = new Recorder();
  private Rtcc rtcc;

  @Before
  public void setUp() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
    // Permissions are granted first: StateGuardTest shows that Rtcc refuses to be built without
    // INTERNET.
    Rtcc.init(app);
    rtcc = Rtcc.instance();
    // Registered before any connect, so the first CONNECTING status is captured.
    rtcc.bus().register(events);
  }

  /** The session ends with the test, so no call of it outlives the test's process. */
  @After
  public void tearDown() {
    rtcc.disconnect();
    RtccEngine.await(() -> rtcc.status() == Rtcc.Status.IDLE);
  }

  /**
   * connect returns the user at once, while registration completes asynchronously; the helper
   * waits for REGISTERED and fails if it never comes.
   */
  private User connect(User.UserBuilder<?, ?> builder) {
    User user = rtcc.connect(builder);
    assertTrue(RtccEngine.await(() -> user.getRegistrationState() == User.RegistrationState.REGISTERED));
    return user;
  }

  private User connect() {
    return connect(User.internalUserBuilder("TestApp", "c0ffee").setDisplayName("Alice"));
  }

  private Call activeCall(boolean video) {
    connect();
    rtcc.call().callUid("bob@desk", new Call.CallParameters().setVideoEnabled(video));
    RtccEngine.answer(video);
    Call call = rtcc.call().getCall();
    assertTrue(RtccEngine.await(() -> call.getStatus() == Call.CallStatus.ACTIVE));
    return call;
  }

  /** Runs the assertion until it passes (engine callbacks arrive asynchronously); fails after 5 s. */
  private static void await(Runnable assertion) {
    // A one-element array lets the lambda keep the last failure, which becomes the cause of the
    // thrown AssertionError so the report shows the real mismatch.
    Throwable[] last = new Throwable[1];
    if (!RtccEngine.await(() -> {
      try {
        assertion.run();
        return true;
      } catch (AssertionError | RuntimeException e) {
        last[0] = e;
        return false;
      }
    })) throw new AssertionError(last[0]);
  }

  private List<Call.CallStatus> callStatuses() {
    List<Call.CallStatus> statuses = new ArrayList<>();
    for (StatusEvent e : events.of(StatusEvent.class)) statuses.add(e.getStatus());
    return statuses;
  }

  @Test
  public void externalUserConnectsRegistersAndDisconnects() {
    // An external user with a suffix goes through the same connect, register and disconnect path
    // as an internal one.
    User user = connect(User.externalUserBuilder("TestApp", "agent@desk").setSuffix("guest1"));

    assertEquals(Rtcc.Status.CONNECTED, rtcc.status());
    assertNotNull(user.getSid());
    await(() -> assertEquals(User.RegistrationState.REGISTERED, events.of(RegistrationEvent.class).get(0).getState()));

    rtcc.disconnect();
    await(() -> assertEquals(Rtcc.Status.IDLE, rtcc.status()));
    // The whole status sequence is compared exactly, and the disconnect also reports exactly one
    // DISCONNECTED error.
    assertEquals(Arrays.asList(Rtcc.Status.CONNECTING, Rtcc.Status.CONNECTED, Rtcc.Status.DISCONNECTING, Rtcc.Status.IDLE),
        events.of(Rtcc.Status.class));
    assertEquals(Arrays.asList(Rtcc.Error.DISCONNECTED), events.of(Rtcc.Error.class));
  }

  @Test
  public void refusedCredentialsEndInBadCredentialsAndIdle() {
    RtccEngine.refuse("badbad");
    User user = rtcc.connect(User.internalUserBuilder("TestApp", "badbad"));

    await(() -> assertEquals(Arrays.asList(Rtcc.Error.BAD_CREDENTIALS), events.of(Rtcc.Error.class)));
    await(() -> assertEquals(Rtcc.Status.IDLE, rtcc.status()));
    assertEquals(User.RegistrationState.NOT_REGISTERED, user.getRegistrationState());
  }

  @Test
  public void engineCallbacksAfterTeardownAreDropped() {
    User user = connect();
    rtcc.disconnect();
    await(() -> assertEquals(Rtcc.Status.IDLE, rtcc.status()));

    // The engine's user-bound event and registration update, late, once the session is gone.
    rtcc.jni_eventCB(0x1100, 0x1120, "");
    // Callbacks fed in directly after teardown must leave the user unregistered and detached from
    // Rtcc.
    rtcc.jni_userRegistrationCB(1, 0);
    assertEquals(User.RegistrationState.NOT_REGISTERED, user.getRegistrationState());
    assertEquals(null, user.getRtcc());
  }

  @Test
  public void answeredCallIsActiveWithAudioAndHangupEndsItLocally() {
    Call call = activeCall(false);
    await(() -> assertTrue(call.getShareControl().isStarted()));

    call.hangup2();
    await(() -> assertEquals(Call.CallStatus.ENDED, call.getStatus()));
    assertEquals(Call.EndReason.LOCAL, call.getEndReason());
    // The engine's thread posts the event after the status.
    await(() -> assertEquals(Arrays.asList(Call.CallStatus.CREATING, Call.CallStatus.PROCEEDING, Call.CallStatus.ACTIVE, Call.CallStatus.ENDED), callStatuses()));
    assertEquals(Arrays.asList(0x41F0, 0x4200), RtccEngine.controls());
  }

  @Test
  public void repeatedActiveCodeLeavesNoNetworkReceiverOnceTheCallEnds() {
    Call call = activeCall(false);
    Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
    // While the call is active a connectivity receiver is registered; after the hangup none may
    // remain, even after the repeated ACTIVE code.
    assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(connectivity));

    // The platform's secondary ACTIVE code, for the call already active.
    rtcc.jni_callCB(0x7100, call.getId(), 0x7132, "");
    call.hangup2();
    await(() -> assertEquals(Call.CallStatus.ENDED, call.getStatus()));
    assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(connectivity));
  }

  @Test
  public void remoteHangupEndsTheCallAsRemote() {
    Call call = activeCall(false);

    RtccEngine.hangUp();
    await(() -> assertEquals(Call.CallStatus.ENDED, call.getStatus()));
    assertEquals(Call.EndReason.REMOTE, call.getEndReason());
    // After a remote hangup the call is both ENDED and cleared from the call module.
    assertEquals(null, rtcc.call().getCall());
  }

  @Test
  public void inboundCallIsAccepted() {
    connect();
    RtccEngine.call("carol@desk", false);
    // getCall() is polled inside the assertion because it can be null until the engine reports the
    // inbound call.
    await(() -> assertEquals(Call.CallStatus.RINGING, rtcc.call().getCall().getStatus()));
    Call call = rtcc.call().getCall();
    assertEquals(Call.CallType.CALL_INBOUND, call.getType());

    call.accept3(new Call.CallParameters().setVideoEnabled(false));
    await(() -> assertEquals(Call.CallStatus.ACTIVE, call.getStatus()));
  }

  @Test
  public void deadPartyTimeoutEndsTheCall() {
    // The timeout is set before the call is placed; losing the remote must then end the call with
    // DEAD_PARTY.
    rtcc.utils().setDeadPartyTimeout(50);
    Call call = activeCall(false);

    RtccEngine.loseRemote();
    await(() -> assertEquals(Call.CallStatus.ENDED, call.getStatus()));
    assertEquals(Call.EndReason.DEAD_PARTY, call.getEndReason());
  }

  @Test
  public void dataChannelMessagesReachBothSides() {
    activeCall(false);

    assertTrue(rtcc.dataChannel().sendToUid("hello", 7, "bob@desk"));
    assertTrue(rtcc.dataChannel().sendInBand2("in call"));
    await(() -> assertEquals(2, RtccEngine.sent().size()));
    RtccEngine.Message outOfBand = RtccEngine.sent().get(0);
    assertEquals(Arrays.asList("bob@desk", 7, "hello"), Arrays.asList(outOfBand.uid, outOfBand.id, outOfBand.text()));
    assertEquals(Arrays.asList(null, "in call"), Arrays.asList(RtccEngine.sent().get(1).uid, RtccEngine.sent().get(1).text()));

    RtccEngine.sendMessage("bob@desk", 9, "hi");
    RtccEngine.sendInBand("hey");
    await(() -> assertEquals("hi", new String(events.of(DataChannelOutOfBandEvent.class).get(0).getData())));
    await(() -> assertEquals("hey", new String(events.of(DataChannelInBandEvent.class).get(0).getData())));
  }

  @Test
  public void hostAcceptsARemoteIntoTheConferenceThenLocksAndKicksIt() {
    connect();
    MeetingPoint point = rtcc.meetingPoint().asHost(MPID);
    point.host();
    await(() -> assertEquals(MeetingPoint.MeetingState.HOSTED, point.getState()));

    RtccEngine.joinMeetingPoint(MPID, "dave@desk", "Dave");
    await(() -> assertEquals(RequestEvent.Action.JOIN, events.of(RequestEvent.class).get(0).getType()));
    assertEquals("dave@desk", events.of(RequestEvent.class).get(0).getSenderId());
    point.accept("dave@desk");
    // accept followed by submit starts the call with Dave as the only remote participant, while
    // the local participant carries Alice, the display name from connect().
    point.submit(new Call.CallParameters().setVideoEnabled(false));
    await(() -> assertEquals(1, rtcc.call().getCall().getQualityMonitor().getParticipants().length));

    Call call = rtcc.call().getCall();
    assertEquals(Call.CallStatus.ACTIVE, call.getStatus());
    assertEquals("Alice", call.getQualityMonitor().getLocalParticipant().getDisplayName());
    Participant dave = call.getQualityMonitor().getParticipants()[0];
    assertEquals("Dave", dave.getDisplayName());
    dave.setLocked(true);
    // Locking and kicking both complete asynchronously, so each result is awaited before the next
    // step.
    await(() -> assertTrue(dave.isLocked()));
    dave.kick();
    await(() -> assertEquals(0, call.getQualityMonitor().getParticipants().length));
  }

  @Test
  public void attendeeJoinIsAcceptedByTheRemoteHost() {
    connect();
    RtccEngine.hostMeetingPoint(MPID, "erin@desk", "Erin");
    MeetingPoint point = rtcc.meetingPoint().asAttendee(MPID);
    point.join();
    RtccEngine.acceptOnMeetingPoint(MPID);

    await(() -> assertEquals(RequestEvent.Action.ACCEPT, events.of(RequestEvent.class).get(0).getType()));
    assertEquals("erin@desk", events.of(RequestEvent.class).get(0).getSenderId());
  }

  @Test
  public void acdRequestIsQueuedThenReady() {
    connect();
    RtccEngine.acdQueue(1);
    assertTrue(rtcc.acd().request(1, 2));
    await(() -> assertEquals(1, events.of(AcdQueueEvent.class).size()));
    // Right after the queue event the state's index is 2; after two queue moves it is 1 and ready,
    // with exactly one AcdReadyEvent posted.
    assertEquals(2, rtcc.acd().getState().getIndex());

    RtccEngine.moveAcdQueue("agent7@desk");
    RtccEngine.moveAcdQueue("agent7@desk");
    await(() -> assertEquals(1, events.of(AcdReadyEvent.class).size()));
    assertEquals(1, rtcc.acd().getState().getIndex());
    assertTrue(rtcc.acd().getState().isReady());
  }

  @Test
  public void videoFramesFlowBothWays() throws Exception {
    Call call = activeCall(true);
    await(() -> assertTrue(call.getAudioControl().isStarted()));
    Screen screen = new Screen();
    call.getParticipant().setVideoConsumer(screen);

    RtccEngine.sendVideoFrame(64, 48, Color.RED);
    await(() -> assertEquals(Arrays.asList("64x48 ffff0000"), screen.frames));

    Camera camera = new Camera();
    call.getAudioControl().setVideoProducer(camera);
    assertTrue(camera.started);
    AtomicBoolean sent = new AtomicBoolean();
    Thread sender = new Thread(() -> sent.set(camera.sink.sendBitmap(Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888))));
    sender.start();
    sender.join();
    assertTrue(sent.get());
    assertEquals(Arrays.asList("video 32x24"), RtccEngine.frames());
  }

  @Test
  public void networkTestCallIsAnsweredByThePlatformWithAnEcho() throws Exception {
    // The call to the network-test account echoes media back, so a blue 16x16 bitmap sent by the
    // camera returns to the screen as "16x16 ff0000ff".
    connect(User.externalUserBuilder("NetworkTestProd", "network@network-test"));
    rtcc.call().callUid("network@network-test", new Call.CallParameters());
    Call call = rtcc.call().getCall();
    await(() -> assertTrue(call.getAudioControl().isActive() && call.getAudioControl().isStarted()));
    Screen screen = new Screen();
    call.getParticipant().setVideoConsumer(screen);
    Camera camera = new Camera();
    call.getAudioControl().setVideoProducer(camera);

    Bitmap picture = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
    picture.eraseColor(Color.BLUE);
    Thread sender = new Thread(() -> camera.sink.sendBitmap(picture));
    sender.start();
    sender.join();
    await(() -> assertEquals(Arrays.asList("16x16 ff0000ff"), screen.frames));
  }

  @Test
  public void screenshareStartsAndStops() {
    Call call = activeCall(false);

    // The sending flag changes before the events are posted, so the two ScreenshareEvents are
    // awaited separately.
    call.getVideoControl().start();
    await(() -> assertTrue(call.getVideoControl().isSending()));
    call.getVideoControl().stop();
    await(() -> assertFalse(call.getVideoControl().isSending()));
    // The engine's thread posts the event after the flag.
    await(() -> assertEquals(2, events.of(ScreenshareEvent.class).size()));
  }

  @Test
  public void recordingStartsAndPauses() {
    Call call = activeCall(false);
    RecordingModule recording = call.getQualityMonitor().getMedia();

    // Starting and then pausing must each post one RecordingEvent, two in all.
    recording.start("file:///sdcard/call.mp4", RecordingModule.RecordingMode.AUDIO_ONLY);
    await(() -> assertTrue(recording.isRecording()));
    recording.pause();
    await(() -> assertTrue(recording.isPaused()));
    await(() -> assertEquals(2, events.of(RecordingEvent.class).size()));
  }

  @Test
  public void presenceLatencyAndPlatformName() {
    connect();

    assertTrue(rtcc.presence().setPresence(3));
    assertEquals(3, RtccEngine.presence());
    assertTrue(rtcc.stats().getNetworkLatency() >= 0);
    assertEquals("simulated", rtcc.stats().getPlatformName());
  }
}
