/*
 * Stand-in for the native engine libRtcc behind net.midanex.sdk.Jni, which can't be had here: a
 * Robolectric shadow of Jni (registered in src/test/resources/robolectric.properties). It is a plain
 * simulated real-time platform. It keeps the connected user, places calls, routes data-channel
 * messages, runs meeting points and the ACD queue, and answers through Rtcc's jni_* callbacks, in the
 * orders the SDK requires, from its own thread ("rtcc-engine"). The far side of each call acts only
 * when a driver (a test, the start command) calls the public static methods below; uids ending
 * "@network-test" are answered by the platform itself, which echoes the video it gets.
 */
package net.midanex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

// Not instrumented, so its clock and timeouts are real time.
@DoNotInstrument
@Implements(Jni.class)
public class RtccEngine {
  // Callback codes, as Rtcc's jni_* methods read them.
  private static final int EVENT = 0x1100, BAD_CREDENTIALS = 0x1200;
  private static final int SEND_AUTH = 0x11A7, USER_BOUND = 0x1120, CONNECTED = 0x11C0, NETWORK_LOST = 0x1110;
  private static final int CREATED = 0x6100, STATUS = 0x7100;
  private static final int RINGING = 0x7120, PROCEEDING = 0x7150, ACTIVE = 0x7131;
  private static final int ENDED_REMOTE = 0x7140, ENDED_LOCAL = 0x7141, ENDED_DEAD = 0x7142;
  private static final int REC_STARTED = 0x71A0, REC_PAUSED = 0x71A1, REC_STOPPED = 0x71B0;
  private static final int VIDEO_ON = 0x9230, VIDEO_OFF = 0x9240, SHARE_ON = 0x9303, SHARE_OFF = 0x9304;
  private static final int SEND = 0x9201, RECEIVE = 0x9202;
  private static final int MP_DATA = 0x3000, MP_CONTROL = 0x3010;
  // Controls the app sends (Call.CallControl, Participant.ParticipantAction).
  private static final int START = 0x4100, START_NO_VIDEO = 0x41F0, STOP = 0x4200, START_VIDEO = 0x4300,
      STOP_VIDEO = 0x4400, START_SHARE = 0x4C00, STOP_SHARE = 0x4D00, STOP_RECORD = 0x4E3B,
      PAUSE_RECORD = 0x4E3C, RESUME_RECORD = 0x4E3D, KICK = 0x2E, LOCK_SPEAKER = 0x35, UNLOCK_SPEAKER = 0x36;
  private static final int LOCAL_PID = 1, ONE_TO_ONE_PID = 4096, GREY = 0xFF808080;
  private static final String NETWORK_TEST = "@network-test";
  private static final long LINK_MS = 10;

  /** A data-channel message or ack the app sent: uid is null for in-band, data null for an ack. */
  public static final class Message {
    public final String uid;
    public final int id;
    public final int flag;
    public final byte[] data;

    Message(String uid, int id, int flag, byte[] data) {
      this.uid = uid;
      this.id = id;
      this.flag = flag;
      this.data = data;
    }

    public String text() {
      return data == null ? null : new String(data);
    }
  }

  /** A remote participant of a meeting point's conference. */
  private static final class Member {
    final int pid;
    final String uid, name;
    final boolean admin;
    boolean video, locked;

    Member(int pid, String uid, String name, boolean admin) {
      this.pid = pid;
      this.uid = uid;
      this.name = name;
      this.admin = admin;
    }
  }

  /** A meeting point: its host, the join requests waiting, the remote members of its conference. */
  private static final class Room {
    String host, hostName;
    final Map<String, String> waiting = new LinkedHashMap<>();
    final Map<String, Member> members = new LinkedHashMap<>();
  }

  /** The call in progress; room is null for a 1:1 call. */
  private static final class Live {
    final int id;
    final String peer;
    final Room room;
    final boolean inbound;
    Boolean answer;
    boolean started, active, audio, localVideo, remoteVideo, lost;
    volatile int framesOut, framesIn;
    // Real time, set by the engine when the call turns ACTIVE; the frame counts at the last stats entry.
    long since;
    int sampledOut, sampledIn;
    ScheduledFuture<?> sampler;

    Live(int id, String peer, Room room, boolean inbound) {
      this.id = id;
      this.peer = peer;
      this.room = room;
      this.inbound = inbound;
    }
  }

  // Touched on the engine thread only, except the volatile fields and the concurrent collections.
  private static ScheduledExecutorService thread;
  private static Rtcc cb;
  private static volatile String self;
  private static volatile boolean registered;
  private static volatile String sid;
  private static volatile Live call;
  private static String displayName = "";
  private static final Map<String, Room> rooms = new HashMap<>();
  private static int nextId = 1, nextPid = LOCAL_PID + 1;
  // acdIndex: the requests ahead of the app's (-1: none queued); the queue callback gives its
  // position counted from 1 (the head) and the queue's length up to it.
  private static volatile int acdIndex = -1, acdAhead, presence = -1, deadPartyTimeout = 10000;
  private static final Set<String> refused = ConcurrentHashMap.newKeySet();
  private static final Queue<int[]> frames = new ConcurrentLinkedQueue<>(); // pid, width, height, colour
  private static final List<Message> sent = new CopyOnWriteArrayList<>();
  private static final List<Integer> controls = new CopyOnWriteArrayList<>();
  private static final List<String> received = new CopyOnWriteArrayList<>();
  /** The stats history of the call in progress, or of the last one until the next call starts. */
  private static final List<Call.StatsHistory.Entry> history = new CopyOnWriteArrayList<>();

  private static synchronized ScheduledExecutorService thread() {
    if (thread == null) {
      thread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "rtcc-engine");
        t.setDaemon(true);
        return t;
      });
    }
    return thread;
  }

  private static void post(Runnable task) {
    thread().execute(() -> {
      try {
        task.run();
      } catch (RuntimeException e) {
        e.printStackTrace();
      }
    });
  }

  // ---------------------------------------------------------------------------------------------
  // Driver API: the far side and the platform's operator.
  // ---------------------------------------------------------------------------------------------

  /** A fresh platform: no session, call, room or record (a new Application starts one). */
  public static synchronized void reset() {
    if (thread != null) thread.shutdownNow();
    thread = null;
    cb = null;
    self = null;
    sid = null;
    call = null;
    registered = false;
    displayName = "";
    rooms.clear();
    acdIndex = -1;
    acdAhead = 0;
    presence = -1;
    deadPartyTimeout = 10000;
    refused.clear();
    frames.clear();
    sent.clear();
    controls.clear();
    received.clear();
    history.clear();
  }

  /** The platform refuses this token, uid or pin from now on. */
  public static void refuse(String credential) {
    refused.add(credential);
  }

  /** A remote user calls the app: CREATED then RINGING; the app answers with accept3 or deny2. */
  public static void call(String fromUid, boolean video) {
    post(() -> {
      if (!registered || call != null) return;
      Live c = call = new Live(nextId++, fromUid, null, true);
      history.clear();
      c.answer = video;
      cb.jni_callCB(CREATED, c.id, 0, fromUid);
      status(c, RINGING);
    });
  }

  /** The party the app calls answers, with or without video (now, or when the call reaches it). */
  public static void answer(boolean video) {
    post(() -> {
      Live c = call;
      if (c == null || c.inbound) return;
      c.answer = video;
      if (c.started) activate(c);
    });
  }

  /** The far side declines or hangs up: ENDED, reason REMOTE. */
  public static void hangUp() {
    post(() -> end(call, ENDED_REMOTE));
  }

  /** The far side falls silent: after the dead-party timeout the platform ends the call (DEAD_PARTY). */
  public static void loseRemote() {
    post(() -> {
      Live c = call;
      if (c == null) return;
      c.lost = true;
      thread().schedule(() -> end(c, ENDED_DEAD), deadPartyTimeout, TimeUnit.MILLISECONDS);
    });
  }

  /** The far side sends a frame of one colour, turning its video on first. */
  public static void sendVideoFrame(int width, int height, int color) {
    post(() -> {
      Live c = call;
      if (c == null || !c.active) return;
      remoteVideo(c, true);
      int pid = c.room == null || c.room.members.isEmpty() ? ONE_TO_ONE_PID : c.room.members.values().iterator().next().pid;
      frames.add(new int[]{pid, width, height, color});
    });
  }

  /** An out-of-band data-channel message from a remote user to the app. */
  public static void sendMessage(String fromUid, int id, String text) {
    post(() -> {
      if (registered) cb.jni_dataChannelCB(id, fromUid, text.getBytes());
    });
  }

  /** An in-band message from the far side of the call in progress. */
  public static void sendInBand(String text) {
    post(() -> {
      if (call != null && call.active) cb.jni_dataChannelInBandCB(text.getBytes());
    });
  }

  /** A remote user hosts a meeting point; it is then a member of the point's conference. */
  public static void hostMeetingPoint(String mpid, String uid, String name) {
    post(() -> {
      Room r = room(mpid);
      r.host = uid;
      r.hostName = name;
      admit(r, uid, name, true);
    });
  }

  /** A remote user asks to join a meeting point; its host hears of it. */
  public static void joinMeetingPoint(String mpid, String uid, String name) {
    post(() -> {
      Room r = room(mpid);
      r.waiting.put(uid, name);
      if (self != null && self.equals(r.host)) mpControl(6, mpid, uid, name);
    });
  }

  /** The remote host of a meeting point accepts the app's join request. */
  public static void acceptOnMeetingPoint(String mpid) {
    post(() -> {
      Room r = room(mpid);
      if (r.host != null && r.waiting.remove(self) != null) mpControl(2, mpid, r.host, r.hostName);
    });
  }

  /** The remote host of a meeting point accepts another remote user's join request: it joins the conference. */
  public static void admitOnMeetingPoint(String mpid, String uid) {
    post(() -> {
      Room r = room(mpid);
      String name = r.waiting.remove(uid);
      if (name != null) admit(r, uid, name, false);
    });
  }

  /** The next ACD request of the app waits behind this many others. */
  public static void acdQueue(int ahead) {
    acdAhead = ahead;
  }

  /** The ACD queue moves on by one: the app's request moves up or, at the head, is taken by the agent. */
  public static void moveAcdQueue(String agentUid) {
    post(() -> {
      if (acdIndex < 0) return;
      if (acdIndex == 0) {
        acdIndex = -1;
        cb.jni_acdReadyCB(agentUid);
      } else {
        acdIndex--;
        cb.jni_acdQueueCB(acdIndex + 1, acdIndex + 1);
      }
    });
  }

  /** Data-channel messages and acks the app sent, oldest first. */
  public static List<Message> sent() {
    return new ArrayList<>(sent);
  }

  /** Call and participant controls the app sent, oldest first. */
  public static List<Integer> controls() {
    return new ArrayList<>(controls);
  }

  /** The last frames the far side got from the app, as "video WxH" or "share WxH". */
  public static List<String> frames() {
    return new ArrayList<>(received);
  }

  /** The presence the app set, -1 before any. */
  public static int presence() {
    return presence;
  }

  /** Idles the main looper until the condition holds; false after five seconds. */
  public static boolean await(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 5000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return true;
      if (System.currentTimeMillis() > end) return false;
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        return false;
      }
    }
  }

  // ---------------------------------------------------------------------------------------------
  // The platform's work, on the engine thread.
  // ---------------------------------------------------------------------------------------------

  private static Room room(String mpid) {
    return rooms.computeIfAbsent(mpid, k -> new Room());
  }

  private static void status(Live c, int code) {
    cb.jni_callCB(STATUS, c.id, code, "");
  }

  /** One ACTIVE, then audio rate and frame length, audio start, and video as each side offers it. */
  private static void activate(Live c) {
    if (c.active) return;
    c.active = true;
    c.since = System.currentTimeMillis();
    c.sampler = thread().scheduleAtFixedRate(() -> sample(c), 1, 1, TimeUnit.SECONDS);
    status(c, ACTIVE);
    cb.jni_audioFrequencyCB(48000);
    cb.jni_audioFrameLengthCB(960);
    c.audio = true;
    cb.jni_audioCB(true);
    if (c.localVideo) cb.jni_videoCB(VIDEO_ON, SEND);
    if (c.room != null) roster(c);
    if (Boolean.TRUE.equals(c.answer)) remoteVideo(c, true);
  }

  /**
   * Each second of the call, an entry of the frames per second sent and received in that second,
   * and one of the quality indicators, timed in seconds from the call's start; none once it ended.
   */
  private static void sample(Live c) {
    if (call != c) {
      c.sampler.cancel(false);
      return;
    }
    int time = (int) ((System.currentTimeMillis() - c.since + 500) / 1000);
    int out = c.framesOut, in = c.framesIn;
    history.add(new Call.StatsHistory.FpsEntry(time, out - c.sampledOut, in - c.sampledIn, 0));
    Call.QualityIndicator nqi = nGetCallQualityIndicator();
    history.add(new Call.StatsHistory.NqiEntry(time, nqi.local, nqi.remote, 0, 0));
    c.sampledOut = out;
    c.sampledIn = in;
  }

  /** Audio stops before ENDED; a call ends once. */
  private static void end(Live c, int code) {
    if (c == null || call != c) return;
    call = null;
    frames.clear();
    if (c.audio) cb.jni_audioCB(false);
    status(c, code);
  }

  private static void remoteVideo(Live c, boolean on) {
    if (c.remoteVideo == on) return;
    c.remoteVideo = on;
    if (c.room != null) {
      for (Member m : c.room.members.values()) {
        m.video = on;
        update(m);
      }
    }
    cb.jni_videoCB(on ? VIDEO_ON : VIDEO_OFF, RECEIVE);
  }

  /** The whole conference (the local participant included, exactly once), then the floor. */
  private static void roster(Live c) {
    List<Participant> all = new ArrayList<>();
    int[] floor = new int[c.room.members.size() + 1];
    all.add(Participant.createTemporary(LOCAL_PID, self, displayName, false, false, !c.room.members.containsKey(c.room.host), c.localVideo, false, false));
    floor[0] = LOCAL_PID;
    for (Member m : c.room.members.values()) {
      all.add(Participant.createTemporary(m.pid, m.uid, m.name, false, false, m.admin, m.video, false, m.locked));
      floor[all.size() - 1] = m.pid;
    }
    cb.jni_participantsCB(LOCAL_PID, all.toArray(new Participant[0]));
    cb.jni_floorCB(floor);
  }

  private static void update(Member m) {
    cb.jni_participantCB(m.pid, false, false, m.admin, m.video, false, m.locked);
  }

  /** The remote user joins the meeting point's conference. */
  private static void admit(Room r, String uid, String name, boolean admin) {
    Member m = new Member(nextPid++, uid, name, admin);
    r.members.put(m.uid, m);
    Live c = call;
    if (c != null && c.room == r && c.active) roster(c);
  }

  private static void mpControl(int param, String mpid, String uid, String name) {
    cb.jni_meetingpointCB(MP_CONTROL, param, new MeetingPoint.DataControl(mpid, uid, name));
  }

  /** The meeting point's host hears of each join request waiting. */
  private static void listWaiting(Room r, String mpid) {
    for (Map.Entry<String, String> w : r.waiting.entrySet()) mpControl(6, mpid, w.getKey(), w.getValue());
  }

  private static boolean place(String key, String mpid) {
    if (!registered) return false;
    post(() -> {
      // An empty mpid is a mirroring call: a conference of the app alone.
      Room room = mpid == null ? null : mpid.isEmpty() ? new Room() : room(mpid);
      Live c = call = new Live(nextId++, key, room, false);
      history.clear();
      if (key.endsWith(NETWORK_TEST)) c.answer = true;
      cb.jni_callCB(CREATED, c.id, room == null ? 0 : 1, key);
    });
    return true;
  }

  private static void authenticate(String appId, String credential, String name) {
    post(() -> {
      if (isEmpty(appId) || isEmpty(credential) || isEmpty(name) || refused.contains(credential)) {
        cb.jni_eventCB(BAD_CREDENTIALS, 0, "Wrong credentials");
        return;
      }
      self = name;
      sid = UUID.randomUUID().toString();
      cb.jni_eventCB(EVENT, USER_BOUND, "");
      cb.jni_eventCB(EVENT, CONNECTED, "");
      registered = true;
      cb.jni_userRegistrationCB(1, 0);
    });
  }

  private static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

  private static boolean sendFrame(String kind, int width, int height, int color) {
    Live c = call;
    if (c == null || !c.active) return false;
    received.add(kind + " " + width + "x" + height);
    if (received.size() > 64) received.remove(0);
    if (kind.equals("video")) {
      c.framesOut++;
      if (c.peer.endsWith(NETWORK_TEST) && c.remoteVideo) frames.add(new int[]{ONE_TO_ONE_PID, width, height, color});
    }
    return true;
  }

  // ---------------------------------------------------------------------------------------------
  // Jni.
  // ---------------------------------------------------------------------------------------------

  @Implementation
  protected static void nConnect(Rtcc interfaces, int region, int transport, int audioBackend) {
    post(() -> {
      cb = interfaces;
      cb.jni_eventCB(EVENT, SEND_AUTH, "");
    });
  }

  @Implementation
  protected static void nAuthenticateInternal(String realm, String token, int protocol, int flags) {
    authenticate(realm, token, token);
  }

  @Implementation
  protected static void nAuthenticateExternal(String realm, String uid, String suffix, int protocol, int flags) {
    authenticate(realm, uid, suffix);
  }

  @Implementation
  protected static void nAuthenticateSixDigits(String realm, String pin, String suffix, int protocol, int flags) {
    authenticate(realm, pin, suffix);
  }

  @Implementation protected static void nSetDisplayName(String name) { post(() -> displayName = name); }
  @Implementation protected static String nGetSid() { return sid; }
  @Implementation protected static void nDisconnect() { post(() -> cb.jni_eventCB(EVENT, NETWORK_LOST, "")); }

  @Implementation
  protected static void nDisconnectEnd() {
    post(() -> {
      for (Room r : rooms.values()) {
        r.waiting.remove(self);
        if (self != null && self.equals(r.host)) r.host = null;
      }
      self = null;
      sid = null;
      registered = false;
      call = null;
      acdIndex = -1;
      frames.clear();
    });
  }

  @Implementation protected static void nBrutalDisconnect() { post(() -> end(call, ENDED_LOCAL)); }
  @Implementation protected static void nGoToBackground() { }
  @Implementation protected static void nGoToForeground() { }
  @Implementation protected static void nSetLoggerLevel(int level) { }
  @Implementation protected static void nSetOssData(String key, String value) { }
  @Implementation protected static void nSetStartupDetails(String appVersion, String osVersion, String displayName) { }
  @Implementation protected static void nSetNetworkInfo(String type, String carrier) { }
  @Implementation protected static boolean nCreateCall(String uid) { return place(uid, null); }
  @Implementation protected static boolean nCreateCallExternal(String uid) { return place(uid, null); }
  @Implementation protected static boolean nCreateCallSixDigits(String pin) { return place(pin, null); }
  @Implementation protected static boolean nCreateCallHost(String mpid) { return place(mpid, mpid); }
  @Implementation protected static boolean nCreateCallAttendee(String mpid) { return place(mpid, mpid); }
  @Implementation protected static boolean nCreateCallMirroring() { return place("mirroring", ""); }

  @Implementation
  protected static void nSendCallControl(int code, int callId) {
    controls.add(code);
    post(() -> {
      Live c = call;
      if (c == null || c.id != callId) return;
      switch (code) {
        case START:
        case START_NO_VIDEO:
          if (c.started) return;
          c.started = true;
          c.localVideo = code == START;
          if (!c.inbound) status(c, PROCEEDING);
          if (c.inbound || c.room != null || c.answer != null) activate(c);
          break;
        case STOP:
          end(c, ENDED_LOCAL);
          break;
        case START_VIDEO:
        case STOP_VIDEO:
          c.localVideo = code == START_VIDEO;
          cb.jni_videoCB(c.localVideo ? VIDEO_ON : VIDEO_OFF, SEND);
          break;
        case START_SHARE:
        case STOP_SHARE:
          cb.jni_shareCB(code == START_SHARE ? SHARE_ON : SHARE_OFF, SEND);
          break;
        case PAUSE_RECORD:
          status(c, REC_PAUSED);
          break;
        case RESUME_RECORD:
          status(c, REC_STARTED);
          break;
        case STOP_RECORD:
          status(c, REC_STOPPED);
          break;
      }
    });
  }

  @Implementation
  protected static void nSendParticipantControl(int code, int pid) {
    controls.add(code);
    post(() -> {
      Live c = call;
      if (c == null || c.room == null) return;
      for (Member m : c.room.members.values()) {
        if (m.pid != pid) continue;
        if (code == KICK) {
          c.room.members.remove(m.uid);
          roster(c);
        } else if (code == LOCK_SPEAKER || code == UNLOCK_SPEAKER) {
          m.locked = code == LOCK_SPEAKER;
          update(m);
        }
        return;
      }
    });
  }

  @Implementation
  protected static void nStartRecording(String path, int flags) {
    post(() -> {
      Live c = call;
      if (c != null && c.active) status(c, REC_STARTED);
    });
  }

  @Implementation protected static void nStartAudio(int sampleRate, int frameSize) { }
  @Implementation protected static void nStopAudio() { }
  @Implementation protected static void nMutePlaying(boolean on) { }
  @Implementation protected static void nMuteRecording(boolean on) { }

  @Implementation
  protected static void nControlMeetingPoint(String mpid, int action, String uid) {
    post(() -> {
      Room r = room(mpid);
      String me = self;
      switch (action) {
        case 0: // host
          if (r.host != null && !r.host.equals(me)) {
            cb.jni_meetingpointErrorCB(MP_CONTROL, 1, mpid, "Hosted by " + r.host);
            return;
          }
          r.host = me;
          r.hostName = displayName;
          mpControl(1, mpid, me, displayName);
          listWaiting(r, mpid);
          break;
        case 1: // join
        case 0x11: // join with hash
          r.waiting.put(me, displayName);
          break;
        case 2: // accept
        case 3: // deny
          String name = me.equals(r.host) ? r.waiting.remove(uid) : null;
          if (name == null) {
            cb.jni_meetingpointErrorCB(MP_CONTROL, action, mpid, "No request from " + uid);
          } else if (action == 2) {
            admit(r, uid, name, false);
          }
          break;
        case 4: // cancel
          r.waiting.remove(me);
          break;
        case 5: // stop
          if (!me.equals(r.host)) return;
          r.host = null;
          mpControl(5, mpid, me, displayName);
          break;
        case 7: // lock
        case 8: // auto-accept
        case 9: // default: the accept mode is notified one higher
          mpControl(action + 1, mpid, me, displayName);
          break;
        case 10: // list
          listWaiting(r, mpid);
          break;
      }
    });
  }

  @Implementation
  protected static void nGetMeetingPoint(String mpid) {
    post(() -> cb.jni_meetingpointCB(MP_DATA, 5, new MeetingPoint.DataDetails(mpid, 3, "", "", 0, 0)));
  }

  @Implementation
  protected static boolean nAcdRequest(long skillId, long mediaType) {
    if (!registered) return false;
    post(() -> {
      acdIndex = acdAhead;
      cb.jni_acdQueueCB(acdIndex + 1, acdIndex + 1);
    });
    return true;
  }

  @Implementation
  protected static boolean nAcdCancel() {
    boolean queued = acdIndex >= 0;
    acdIndex = -1;
    return queued;
  }

  @Implementation
  protected static boolean nPresenceSet(int status) {
    if (!registered) return false;
    presence = status;
    return true;
  }

  @Implementation
  protected static boolean nDataChannelSendOutOfBand(byte[] data, int id, String uid) {
    sent.add(new Message(uid, id, 0, data));
    return registered;
  }

  @Implementation
  protected static boolean nDataChannelSendInBand(byte[] data) {
    sent.add(new Message(null, 0, 0, data));
    return call != null;
  }

  @Implementation
  protected static boolean nDataChannelAck(String uid, int id, int flag) {
    sent.add(new Message(uid, id, flag, null));
    return registered;
  }

  /** Latency in µs: a round trip to the platform, over a simulated link of LINK_MS each way. */
  @Implementation
  protected static long nGetNetworkLatency() {
    long start = System.nanoTime();
    try {
      thread().schedule(() -> { }, 2 * LINK_MS, TimeUnit.MILLISECONDS).get(1, TimeUnit.SECONDS);
    } catch (Exception e) {
      return -1;
    }
    return TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - start);
  }

  @Implementation protected static String nGetRealtimePlatformName() { return "simulated"; }

  @Implementation
  protected static Call.QualityIndicator nGetCallQualityIndicator() {
    Live c = call;
    return Call.QualityIndicator.create(registered ? 5 : 0, c == null || c.lost ? 0 : 5);
  }

  @Implementation
  protected static Call.StatsHistory nDumpStatsHistory() {
    Call.StatsHistory dump = new Call.StatsHistory();
    for (Call.StatsHistory.Entry entry : history) dump.add(entry);
    return dump;
  }

  @Implementation
  protected static boolean nSetDeadPartyTimeout(int millis) {
    deadPartyTimeout = millis;
    return true;
  }

  @Implementation
  protected static boolean nSendVideoBitmap(Bitmap bitmap, int orientation, int incarnation, int stride) {
    return sendFrame("video", bitmap.getWidth(), bitmap.getHeight(), bitmap.getPixel(0, 0));
  }

  @Implementation
  protected static boolean nSendVideoByteArray(byte[] data, int width, int height, int format, int orientation, int rotation) {
    return sendFrame("video", width, height, GREY);
  }

  @Implementation
  protected static boolean nSendVideoByteBuffer(ByteBuffer data, int width, int height, int format, int orientation, int rotation) {
    return sendFrame("video", width, height, GREY);
  }

  @Implementation
  protected static boolean nSendShareBitmap(Bitmap bitmap, int orientation, int incarnation, int stride) {
    return sendFrame("share", bitmap.getWidth(), bitmap.getHeight(), GREY);
  }

  @Implementation
  protected static boolean nSendShareByteBuffer(ByteBuffer data, int width, int height, int format, int orientation, int rotation) {
    return sendFrame("share", width, height, GREY);
  }

  @Implementation protected static void nSendSharePointer(float x, float y, int type) { }

  /** The next frame from the far side, for the fetcher of the call in progress only. */
  @Implementation
  protected static Frame nCallGetVideoFrame(FrameCache cache) {
    Live c = call;
    Call app = cb == null ? null : cb.call().getCall();
    if (c == null || app == null || app.frameSource.videoCache != cache) return null;
    int[] f = frames.poll();
    if (f == null) return null;
    c.framesIn++;
    Frame frame = cache.acquire(f[0], f[1], f[2]);
    frame.bitmap.eraseColor(f[3]);
    frame.pid = f[0] == ONE_TO_ONE_PID ? -1 : f[0];
    return frame;
  }

  @Implementation protected static Frame nCallGetShareFrame(FrameCache cache) { return null; }

  @Implementation
  public static boolean nConvertBGR2RGB(Bitmap frame) {
    int w = frame.getWidth(), h = frame.getHeight();
    int[] px = new int[w * h];
    frame.getPixels(px, 0, w, 0, 0, w, h);
    for (int i = 0; i < px.length; i++) {
      px[i] = px[i] & 0xFF00FF00 | (px[i] & 0xFF) << 16 | (px[i] >> 16) & 0xFF;
    }
    frame.setPixels(px, 0, w, 0, 0, w, h);
    return true;
  }
}
