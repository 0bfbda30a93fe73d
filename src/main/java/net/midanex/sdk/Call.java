/*
 * Tracks one call: native status codes come in through onCreated and onStatusUpdate, which move
 * status from CREATING through RINGING or PROCEEDING to ACTIVE and ENDED, and post a StatusEvent
 * for each change. Public actions such as accept3, hangup2 and deny2 first check the Rtcc and call
 * state, then send CallControl codes through the CallDriver. On ENDED the call records its end
 * reason, end time and traffic delta. It then calls release, which frees its participant, network
 * receiver, modules and sinks and clears it from the controller.
 */
package net.midanex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateUtils;

import androidx.annotation.Keep;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.midanex.sdk.camera.LeveledLogger;
import net.midanex.sdk.event.call.SipIdEvent;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.internal.ErrorFactory;
import net.midanex.sdk.util.StateGuard;
import net.midanex.sdk.util.StatusNames;
import net.midanex.sdk.util.network.NetworkHelper;

public class Call {
  private final LeveledLogger log = LeveledLogger.forCategory(LeveledLogger.LogCategory.CALL);
  /**
   * Starts at CREATING; within this class only onStatusUpdate changes it, and only when the mapped
   * status differs from the current one.
   */
  CallStatus status = CallStatus.CREATING;
  /**
   * Null until one of the three ENDED codes arrives.
   */
  private EndReason endReason;
  CallType type = CallType.UNKNOWN;
  private RemoteType remoteType = RemoteType.UNKNOWN;

  /**
   * App-wide byte counters read when this Call is built; Traffic(start) subtracts them to give the
   * bytes used since then.
   */
  private final Traffic trafficBaseline = new Traffic();
  /**
   * Frozen traffic delta taken at the end; while it is null, getTraffic measures live.
   */
  private Traffic trafficSnapshot;
  /**
   * Monotonic milliseconds from elapsedRealtime, so wall-clock changes cannot skew the durations.
   */
  private final long startTime = SystemClock.elapsedRealtime();
  /**
   * Zero means the call never reached ACTIVE; getActiveDuration relies on this.
   */
  private long activeStartTime = 0;
  /**
   * Zero while the call runs; the duration getters then measure up to now.
   */
  private long endTime = 0;

  CallParameters parameters = new CallParameters();
  /**
   * -1 until the engine gives an id in onCreated (the inbound constructor sets it at once);
   * hangup2 uses -1 to put off the STOP.
   */
  int id = -1;
  String sipId;
  String key;

  /**
   * Set by hangup2 or deny2; it makes onCreated send STOP instead of starting, and makes end code
   * 0x7141 count as LOCAL.
   */
  private boolean hangupRequested;
  /**
   * Non-null only from the first ACTIVE code until release.
   */
  private BroadcastReceiver networkReceiver;

  final CallDriver driver;
  private final Rtcc rtcc;
  final CallController callManager;
  private Participant participant;

  final FrameSink.VideoSink videoSink;
  final FrameSink.ScreenshareSink shareSink;
  final FrameFetcher frameSource;
  final AudioControl videoModule;
  final ScreenshareModule screenshareModule;
  final AudioModule audioModule;
  final ParticipantManager participantManager;

  /**
   * For outbound and conference calls, id stays -1 until onCreated. The caller's parameters are
   * copied into a new Bundle, so later setter calls on them do not change this call. The CREATING
   * event is posted after every module exists.
   */
  Call(final Rtcc rtcc, CallController callManager, CallDriver driver, String key, CallType type, CallParameters parameters) {
    this.rtcc = rtcc;
    this.callManager = callManager;
    this.driver = driver;
    this.key = key;
    this.parameters = new CallParameters(parameters);
    this.type = type;

    this.videoSink = new FrameSink.VideoSink(rtcc, this);
    this.shareSink = new FrameSink.ScreenshareSink(rtcc, this);
    this.frameSource = new FrameFetcher(this);
    this.videoModule = new AudioControl(rtcc, this, frameSource);
    this.screenshareModule = new ScreenshareModule(rtcc, this, ScreenshareModule.PointerSink.DEFAULT, frameSource);
    this.audioModule = new AudioModule(rtcc, this, AudioModule.AudioBackend.nativeImpl);
    this.participantManager = new ParticipantManager(rtcc, this, ParticipantManager.ParticipantListener.DEFAULT);
    rtcc.bus.post(new StatusEvent(this, status));
  }

  /**
   * For inbound calls the engine already has an id, so type is fixed to CALL_INBOUND. Parameters
   * keep their defaults until accept3 supplies new ones.
   */
  Call(final Rtcc rtcc, CallController callManager, CallDriver driver, int id, String key) {
    this.rtcc = rtcc;
    this.callManager = callManager;
    this.driver = driver;
    this.key = key;
    this.id = id;
    this.type = CallType.CALL_INBOUND;

    this.videoSink = new FrameSink.VideoSink(rtcc, this);
    this.shareSink = new FrameSink.ScreenshareSink(rtcc, this);
    this.frameSource = new FrameFetcher(this);
    this.videoModule = new AudioControl(rtcc, this, frameSource);
    this.screenshareModule = new ScreenshareModule(rtcc, this, ScreenshareModule.PointerSink.DEFAULT, frameSource);
    this.audioModule = new AudioModule(rtcc, this, AudioModule.AudioBackend.nativeImpl);
    this.participantManager = new ParticipantManager(rtcc, this, ParticipantManager.ParticipantListener.DEFAULT);
    rtcc.bus.post(new StatusEvent(this, status));
  }

  /**
   * Registered when the call first becomes ACTIVE and unregistered in release().
   */
  private void registerNetworkReceiver() {
    // The receiver holds the active network type, starting from the type at registration, or -1
    // when there is no active network.
    this.networkReceiver = new BroadcastReceiver() {
      private int currentType = currentNetworkType();

      private int currentNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) rtcc.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null ? networkInfo.getType() : -1;
      }

      @Override
      public void onReceive(Context context, Intent intent) {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conn.getActiveNetworkInfo();
        // Only connected or connecting networks update the type; a broadcast that reports a loss
        // leaves the last type in place.
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
          log.debug(networkInfo.toString());
          currentType = networkInfo.getType();
        }
      }
    };

    rtcc.context().registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  /**
   * Goes ahead only while Rtcc is CONNECTED and this call is RINGING; otherwise it returns with
   * nothing changed. The new parameters replace the old ones before sendStart reads their video
   * flag.
   */
  private void applyAccept(CallParameters newParameters) {
    if (!StateGuard.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) {
      return;
    }

    if (!StateGuard.checkCallStatus(log, this, CallStatus.RINGING)) {
      return;
    }

    this.parameters = new CallParameters(newParameters);
    sendStart();
  }

  /**
   * Sends the engine the current network type name and carrier; it runs on every ACTIVE code.
   */
  private void sendNetworkInfo() {
    String networkType = NetworkHelper.getNetworkInfo(rtcc.context()).typeName;
    String carrierName = NetworkHelper.getCarrierName(rtcc.context());
    log.info("updateNetworkInfo(type:%s, carrier:%s)", networkType, carrierName);
    driver.setNetworkInfo(networkType, carrierName);
  }

  /**
   * Chooses START or STARTNOVIDEO from the video flag, which is true when it was never set.
   */
  private void sendStart() {
    if (parameters.isVideoEnabled()) {
      driver.sendCallControl(CallControl.START, id);
    } else {
      driver.sendCallControl(CallControl.STARTNOVIDEO, id);
    }
  }

  void onCreated(int id, int groupId, String key) {
    // Ignored unless the status is still CREATING, so a repeated creation callback changes
    // nothing.
    if (!StateGuard.checkCallStatus(log, this, CallStatus.CREATING)) {
      return;
    }

    this.id = id;
    this.key = key;
    // An attendee call that gets group id 0xFFFF is handled from here on as an outbound call,
    // which also makes isConference below return false.
    if (type == CallType.CONFERENCE_ATTENDEE && groupId == 0xFFFF) {
      this.type = CallType.CALL_OUTBOUND;
    }

    // Only calls that are not conferences get a single Participant built from the key.
    if (!isConference()) {
      participant = Participant.create(rtcc, this, key);
    }

    // A hangup requested while id was -1 is carried out here, now that the id exists.
    if (hangupRequested) {
      log.debug("Call created, but hangup was requested before");
      driver.sendCallControl(CallControl.STOP, id);
    } else {
      // Inbound and UNKNOWN calls do not start here; inbound calls start through accept3.
      if (type == CallType.CALL_OUTBOUND || type == CallType.CONFERENCE_ATTENDEE || type == CallType.CONFERENCE_HOST) {
        sendStart();
      }
    }
  }

  void onStatusUpdate(int newStatus) {
    if (log.isDebugEnabled()) {
      log.debug("updateStatus(status=%s)", StatusNames.nameOf(newStatus));
    }

    // Stays null for codes that change no status, such as 0x7130.
    CallStatus internalStatus = null;

    switch (newStatus) {
      case 0x7120:
        internalStatus = CallStatus.RINGING;
        break;
      case 0x7150:
        internalStatus = CallStatus.PROCEEDING;
        break;
      case 0x7130:
        log.debug("Waiting for secondary ACTIVE callback");
        break;
      case 0x7131:
      case 0x7132:
        // 0x7131 sets the remote to WEBRTC and 0x7132 to DRIVER; both lead to ACTIVE.
        remoteType = newStatus == 0x7131 ? RemoteType.WEBRTC : RemoteType.DRIVER;
        internalStatus = CallStatus.ACTIVE;
        // Overwritten on each ACTIVE code, so the active duration counts from the last one.
        activeStartTime = SystemClock.elapsedRealtime();
        sendNetworkInfo();
        // A repeated ACTIVE code keeps the receiver registered by the first one.
        if (networkReceiver == null) registerNetworkReceiver();
        break;
      case 0x7140:
      case 0x7141:
      case 0x7142:
        internalStatus = CallStatus.ENDED;
        switch (newStatus) {
          case 0x7140:
            endReason = EndReason.REMOTE;
            break;
          case 0x7141:
            // 0x7141 counts as LOCAL only if hangup2 or deny2 ran first; for example, terminate()
            // with no hangup before it gives UNEXPECTED.
            endReason = hangupRequested ? EndReason.LOCAL : EndReason.UNEXPECTED;
            break;
          case 0x7142:
            endReason = EndReason.DEAD_PARTY;
            break;
          default:
            endReason = EndReason.UNEXPECTED;
            break;
        }
        // End time and traffic are frozen before logging, so toString shows the final figures.
        endTime = SystemClock.elapsedRealtime();
        trafficSnapshot = new Traffic(trafficBaseline);
        log.info(toString());
        // release runs before the ENDED event is posted below, so listeners get a call whose
        // modules are already released.
        release();
        break;
      default:
        log.info("updateStatus(status=%s) Unknown status", newStatus);
        // Unknown codes return early, so no event is posted for them.
        return;
    }

    // Events fire only on a real change; a repeated ACTIVE code still updates times and network
    // info but posts no second event.
    if (internalStatus != null && internalStatus != status) {
      status = internalStatus;
      rtcc.bus.post(new StatusEvent(this, internalStatus));
    }
  }

  /**
   * Frees the participant and network receiver first, then the modules, then the sinks and frame
   * source, and last clears the call from the controller. Both nullable fields are set to null
   * after cleanup, so those two steps run at most once.
   */
  void release() {
    if (participant != null) {
      participant.teardown();
      participant = null;
    }

    if (networkReceiver != null) {
      rtcc.context().unregisterReceiver(networkReceiver);
      networkReceiver = null;
    }

    participantManager.release();
    videoModule.release();
    screenshareModule.teardown();
    audioModule.release();

    videoSink.close();
    shareSink.close();
    frameSource.teardown();

    callManager.clearCall();
  }

  /**
   * Ends the call locally, as the engine's local end status does, unless it has ended already.
   */
  void terminate() {
    // Keeps an ended call from repeating the end bookkeeping and release.
    if (status != CallStatus.ENDED) {
      onStatusUpdate(0x7141);
    }
  }

  void setSipId(String sipId) {
    // Posts a SipIdEvent on each call, even when the value is unchanged.
    this.sipId = sipId;
    rtcc.bus.post(new SipIdEvent(this, this.sipId));
  }

  /**
   * Get the current Call's status
   *
   * @return The Call's status
   */
  public CallStatus getStatus() {
    return status;
  }

  public EndReason getEndReason() {
    return endReason;
  }

  public void accept3(CallParameters parameters) {
    if (log.isDebugEnabled()) {
      log.debug("accept(parameters=%s)", parameters);
    }
    // A null argument throws, whereas a wrong state only makes applyAccept return.
    if (parameters == null) {
      throw ErrorFactory.nullArgument("[parameters] must not be null");
    }
    applyAccept(parameters);
  }

  /**
   * Hang up the Call
   */
  public void hangup2() {
    log.debug("hangup()");
    // Allowed while Rtcc is CONNECTED or NETWORK_LOST.
    if (!StateGuard.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED, Rtcc.Status.NETWORK_LOST)) {
      return;
    }

    if (!StateGuard.checkCallStatus(log, this, CallStatus.CREATING, CallStatus.PROCEEDING, CallStatus.RINGING, CallStatus.ACTIVE)) {
      return;
    }
    hangupRequested = true;
    // With id -1 the engine has no call to stop yet; because hangupRequested is now set, onCreated
    // sends STOP once the id arrives.
    if (id == -1) {
      log.debug("Call not yet created, requesting hangup on next status");
    } else {
      driver.sendCallControl(CallControl.STOP, id);
    }
  }

  /**
   * Deny this call
   */
  public void deny2() {
    log.debug("deny()");
    if (!StateGuard.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED, Rtcc.Status.NETWORK_LOST)) {
      return;
    }

    // Only a RINGING call can be denied; it sends the same STOP code as hangup2.
    if (!StateGuard.checkCallStatus(log, this, CallStatus.RINGING)) {
      return;
    }
    hangupRequested = true;
    driver.sendCallControl(CallControl.STOP, id);
  }

  public String getSipId() {
    return sipId;
  }

  public int getId() {
    return id;
  }

  public CallType getType() {
    return type;
  }

  public CallParameters getParameters() {
    return parameters;
  }

  public boolean isConference() {
    return type == CallType.CONFERENCE_HOST || type == CallType.CONFERENCE_ATTENDEE;
  }

  /**
   * Counts from construction, not from ACTIVE; for example, created at 1000 ms and ended at 61000
   * ms gives 60000.
   */
  public long getDuration() {
    long end = this.endTime == 0 ? SystemClock.elapsedRealtime() : this.endTime;
    return end - this.startTime;
  }

  public long getActiveDuration() {
    // A call that never went ACTIVE reports 0, even after it ended.
    if (activeStartTime == 0) {
      return 0;
    }
    long end = this.endTime == 0 ? SystemClock.elapsedRealtime() : this.endTime;
    return end - this.activeStartTime;
  }

  public Participant getParticipant() {
    return participant;
  }

  public AudioModule getShareControl() {
    return audioModule;
  }

  public ScreenshareModule getVideoControl() {
    return screenshareModule;
  }

  public ParticipantManager getQualityMonitor() {
    return participantManager;
  }

  public AudioControl getAudioControl() {
    return videoModule;
  }

  public QualityIndicator getQualityIndicator() {
    // Returns null unless the call is ACTIVE; the value comes from the driver, which is native
    // code for DEFAULT.
    if (!StateGuard.checkCallStatus(log, this, CallStatus.ACTIVE)) {
      return null;
    }

    return driver.getQualityIndicator();
  }

  public Traffic getTraffic() {
    // After the end this returns the same frozen snapshot each time; before that, each call builds
    // a fresh delta against the baseline.
    if (trafficSnapshot != null) {
      return trafficSnapshot;
    }
    return new Traffic(trafficBaseline);
  }

  @Override
  public String toString() {
    // Traffic and durations are read live, so a running call's text changes over time.
    return "Call{" +
      "id=" + id +
      ", key='" + key + '\'' +
      ", status=" + status +
      ", type=" + type +
      ", sipId='" + sipId + '\'' +
      ", remoteType=" + remoteType +
      ", endReason=" + endReason +
      ", traffic=" + getTraffic() +
      ", duration=" + DateUtils.formatElapsedTime(TimeUnit.MILLISECONDS.toSeconds(getDuration())) +
      ", activeDuration=" + DateUtils.formatElapsedTime(TimeUnit.MILLISECONDS.toSeconds(getActiveDuration())) +
      '}';
  }

  public enum CallStatus {
    CREATING,
    RINGING,
    PROCEEDING,
    ACTIVE,
    ENDED
  }

  public enum EndReason {
    LOCAL,
    REMOTE,
    DEAD_PARTY,
    UNEXPECTED
  }

  public enum RemoteType {
    UNKNOWN,
    WEBRTC,
    DRIVER
  }

  public enum CallType {
    UNKNOWN,
    CALL_OUTBOUND,
    CALL_INBOUND,
    CONFERENCE_HOST,
    CONFERENCE_ATTENDEE
  }

  /**
   * Each constant holds the integer code that the default driver passes to Jni.nSendCallControl.
   */
  enum CallControl {
    START(0x4100),
    STARTNOVIDEO(0x41F0),
    STOP(0x4200),
    STARTVIDEO(0x4300),
    STOPVIDEO(0x4400),
    JOIN(0x4500),
    SWITCH(0x4600),
    PROFILESD(0x4700),
    PROFILEMD(0x4800),
    PROFILEHD(0x4900),
    LOCKPROFILE(0x4980),
    UNLOCKPROFILE(0x4990),
    HOLD(0x4A00),
    RESUME(0x4B00),
    STARTSHARE(0x4C00),
    STOPSHARE(0x4D00),
    STOPRECORD(0x4E3B),
    PAUSERECORD(0x4E3C),
    RESUMERECORD(0x4E3D),
    BOOKMARK(0x4E3E);

    private final int code;

    CallControl(int code) {
      this.code = code;
    }
  }

  @Keep
  public static class QualityIndicator {
    public final int local;

    public final int remote;

    private QualityIndicator(int local, int remote) {
      this.local = local;
      this.remote = remote;
    }

    public static QualityIndicator create(int local, int remote) {
      return new QualityIndicator(local, remote);
    }
  }

  @Keep
  public static class StatsHistory {
    /**
     * The capacity of 100 only presizes the list; it grows past that.
     */
    final List<Entry> entries = new ArrayList<>(100);

    @Keep
    public StatsHistory() {
    }

    public void add(Entry entry) {
      entries.add(entry);
    }

    @Keep
    void addFps(int time, int first, int second, int third) {
      add(new FpsEntry(time, first, second, third));
    }

    @Keep
    void addNqi(int time, int first, int second, int third, int fourth) {
      add(new NqiEntry(time, first, second, third, fourth));
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Entry> entries() {
      return entries;
    }

    public static class FpsEntry extends Entry {
      public final int first;
      public final int second;
      public final int third;

      public FpsEntry(int time, int first, int second, int third) {
        super(time);
        this.first = first;
        this.second = second;
        this.third = third;
      }
    }

    public static class NqiEntry extends Entry {
      public final int first;
      public final int second;
      public final int third;
      public final int fourth;

      public NqiEntry(int time, int first, int second, int third, int fourth) {
        super(time);
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
      }
    }

    public abstract static class Entry {
      public final int time;

      Entry(int time) {
        this.time = time;
      }
    }
  }

  /**
   * Byte counts for this app's uid from TrafficStats: the no-argument form holds totals, and the
   * copying form holds the delta since a baseline.
   */
  public static class Traffic {
    public final long rxBytes;
    public final long txBytes;

    public Traffic() {
      int uid = android.os.Process.myUid();
      this.rxBytes = TrafficStats.getUidRxBytes(uid);
      this.txBytes = TrafficStats.getUidTxBytes(uid);
    }

    public Traffic(Traffic start) {
      int uid = android.os.Process.myUid();
      // For example, a baseline rx of 1,000,000 and a current 1,500,000 gives 500,000 received
      // during the call.
      this.rxBytes = TrafficStats.getUidRxBytes(uid) - start.rxBytes;
      this.txBytes = TrafficStats.getUidTxBytes(uid) - start.txBytes;
    }

    /**
     * Picks the unit from the base-1024 logarithm. For 1536 bytes, log10(1536)/log10(1024) is
     * about 1.06, so group 1; 1536/1024 = 1.5 prints as "1.5 KB". Zero and negative values print
     * "0".
     */
    public static String formatBytes(long bytes) {
      if (bytes <= 0) return "0";
      String[] units = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};
      int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
      return new DecimalFormat("#,##0.#").format(bytes / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    @Override
    public String toString() {
      return "Traffic{" +
        "rx=" + formatBytes(rxBytes) +
        ", tx=" + formatBytes(txBytes) +
        '}';
    }
  }

  @Keep
  public static class Stats {
    public int cpu;
    public long timestamp;

    public long audioPacketLossIn;
    public long audioPacketMissed;

    public float videoRateIn;
    public long videoPacketLossIn;
    public long videoIpThroughputIn;
    public int videoHeightIn;
    public int videoWidthIn;
    public int videoJitterIn;

    public float videoGrabRate;
    public float videoRateOut;
    public long videoIpThroughputOut;
    public int videoHeightOut;
    public int videoWidthOut;
  }

  /**
   * Call reaches the engine only through this interface; DEFAULT passes each method on to Jni.
   */
  interface CallDriver {
    CallDriver DEFAULT = new CallDriver() {
      // A single thread shared by every call using DEFAULT, so control codes reach native code one
      // at a time, in the order they were sent.
      private final ExecutorService executor = Executors.newSingleThreadExecutor();

      @Override
      public ExecutorService getExecutor() {
        return executor;
      }

      @Override
      public void sendCallControl(final CallControl control, final int id) {
        // Asynchronous: sendCallControl returns before the native call runs.
        executor.execute(new Runnable() {
          @Override
          public void run() {
            Jni.nSendCallControl(control.code, id);
          }
        });
      }

      @Override
      public QualityIndicator getQualityIndicator() {
        // Unlike sendCallControl, this method and setNetworkInfo call native code directly on the
        // caller's thread.
        return Jni.nGetCallQualityIndicator();
      }

      @Override
      public void setNetworkInfo(String type, String carrierName) {
        Jni.nSetNetworkInfo(type, carrierName);
      }
    };

    ExecutorService getExecutor();

    void sendCallControl(CallControl control, int id);

    QualityIndicator getQualityIndicator();

    void setNetworkInfo(String type, String carrierName);
  }

  /**
   * Keeps each setting in a Bundle under a fixed key, and getters supply defaults for unset keys.
   * An empty instance therefore means audio and video on, 30 fps, VGA, autofocus and stabilization
   * on, and flash off.
   */
  public static class CallParameters {
    private final Bundle bundle = new Bundle();
    public static final AudioControl.VideoProfile DEFAULT_VIDEO_PROFILE = AudioControl.VideoProfile.VGA;
    public static final AudioControl.CameraSource DEFAULT_CAMERA_SOURCE =
      AudioControl.CameraSource.preferred != null ? AudioControl.CameraSource.preferred : AudioControl.CameraSource.firstAvailable();
    public static final ScreenshareModule.Resolution DEFAULT_SHARE_PROFILE = ScreenshareModule.Resolution.HD_1080;
    private static String uidTypeKey = "uid.type";
    private static String audioKey = "audio";
    private static String videoKey = "video";
    private static String videoProfileKey = "video.profile";
    private static String framerateKey = "video.framerate";
    private static String cameraSourceKey = "camera.source";
    private static String flashKey = "camera.flash";
    private static String autofocusKey = "camera.autofocus";
    private static String stabilizationKey = "camera.stabilization";
    private static String effectKey = "camera.effect";
    private static String zoomKey = "camera.zoom";
    private static String shareProfileKey = "share.profile";

    public CallParameters() {
    }

    public CallParameters(CallParameters parameters) {
      if (parameters != null) {
        bundle.putAll(parameters.bundle);
      }
    }

    public CallParameters setUid(int uidType) {
      bundle.putInt(uidTypeKey, uidType);
      return this;
    }

    public int getUid() {
      return bundle.getInt(uidTypeKey, 0);
    }

    public boolean isAudioEnabled() {
      return bundle.getBoolean(audioKey, true);
    }

    public CallParameters setAudioEnabled(boolean audioEnabled) {
      bundle.putBoolean(audioKey, audioEnabled);
      return this;
    }

    public boolean isVideoEnabled() {
      return bundle.getBoolean(videoKey, true);
    }

    public CallParameters setVideoEnabled(boolean videoEnabled) {
      bundle.putBoolean(videoKey, videoEnabled);
      return this;
    }

    public int getFramerate() {
      return bundle.getInt(framerateKey, 30);
    }

    public CallParameters setFramerate(int framerate) {
      bundle.putInt(framerateKey, framerate);
      return this;
    }

    public AudioControl.VideoProfile getVideoProfile() {
      // Reads the stored profile through get and a cast; an unset key gives DEFAULT_VIDEO_PROFILE.
      AudioControl.VideoProfile videoProfile = (AudioControl.VideoProfile) bundle.get(videoProfileKey);
      return videoProfile == null ? DEFAULT_VIDEO_PROFILE : videoProfile;
    }

    public CallParameters setVideoProfile(AudioControl.VideoProfile profile) {
      bundle.putSerializable(videoProfileKey, profile);
      return this;
    }

    public AudioControl.CameraSource getCameraSource() {
      AudioControl.CameraSource source = bundle.getParcelable(cameraSourceKey);
      return source == null ? DEFAULT_CAMERA_SOURCE : source;
    }

    public CallParameters setCameraSource(AudioControl.CameraSource source) {
      bundle.putParcelable(cameraSourceKey, source);
      return this;
    }

    public CallParameters setFlash(boolean on) {
      bundle.putBoolean(flashKey, on);
      return this;
    }

    public boolean isFlash() {
      return bundle.getBoolean(flashKey, false);
    }

    public String getEffect() {
      return bundle.getString(effectKey, "none");
    }

    public CallParameters setEffect(String effect) {
      bundle.putString(effectKey, effect);
      return this;
    }

    public float getZoom() {
      return bundle.getFloat(zoomKey, 0f);
    }

    public CallParameters setZoom(float zoom) {
      bundle.putFloat(zoomKey, zoom);
      return this;
    }

    public ScreenshareModule.Resolution getShareProfile() {
      // An unset key gives DEFAULT_SHARE_PROFILE, HD_1080.
      ScreenshareModule.Resolution resolution = (ScreenshareModule.Resolution) bundle.get(shareProfileKey);
      return resolution == null ? DEFAULT_SHARE_PROFILE : resolution;
    }

    public boolean isAutofocus() {
      return bundle.getBoolean(autofocusKey, true);
    }

    public CallParameters setAutofocus(boolean on) {
      bundle.putBoolean(autofocusKey, on);
      return this;
    }

    public boolean isStabilization() {
      return bundle.getBoolean(stabilizationKey, true);
    }

    public CallParameters setStabilization(boolean on) {
      bundle.putBoolean(stabilizationKey, on);
      return this;
    }

    public Bundle getExtras() {
      // Creates and stores an empty extras Bundle on first use, so changes to the returned Bundle
      // stay in these parameters.
      Bundle extras = bundle.getBundle("extras");
      if (extras == null) {
        extras = new Bundle();
        bundle.putBundle("extras", extras);
      }

      return extras;
    }

    @Override
    public String toString() {
      return bundle.toString();
    }
  }
}
