/*
 * Entry point of the SDK, kept as one process-wide instance created by init(Context) and fetched
 * with instance(). The public connect, disconnect and background/foreground methods drive a Status
 * state machine and call the native engine through NativeInterface. The engine reports back
 * through the synchronized jni_* callbacks, which update status or forward events to the call,
 * roster, presence, data-channel, meeting-point and ACD modules. Status changes and final
 * disconnection reasons are posted on the EventBus. Teardown runs on its own thread and finishes
 * in teardownInternal, which resets the user and modules and returns the status to IDLE.
 */
package net.midanex.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.midanex.sdk.eventbus.EventBus;
import net.midanex.sdk.internal.AuthTypeNames;
import net.midanex.sdk.internal.CallParamNames;
import net.midanex.sdk.internal.CommandNames;
import net.midanex.sdk.internal.EventCmdNames;
import net.midanex.sdk.internal.EventParamNames;
import net.midanex.sdk.internal.MediaParamNames;
import net.midanex.sdk.internal.MeetingPointActionNames;
import net.midanex.sdk.internal.MeetingPointCmdNames;
import net.midanex.sdk.internal.MeetingPointControlNames;
import net.midanex.sdk.internal.MeetingPointDataNames;
import net.midanex.sdk.internal.RegistrationStatusNames;
import net.midanex.sdk.internal.StateGuard;
import net.midanex.sdk.internal.VideoParamNames;
import net.midanex.sdk.camera.AndroidPermission;
import net.midanex.sdk.camera.LeveledLogger;

import static net.midanex.sdk.internal.StateGuard.checkCallNotEnded;
import static net.midanex.sdk.internal.StateGuard.checkConnected;
import static net.midanex.sdk.internal.StateGuard.checkPermissions;
import static net.midanex.sdk.internal.StateGuard.checkRtccStatus;
import static net.midanex.sdk.internal.SystemUtils.Device.getAuthId;
import static net.midanex.sdk.internal.SystemUtils.Device.getAuthType;
import static net.midanex.sdk.internal.SystemUtils.Device.getLocalIp;
import static net.midanex.sdk.internal.SystemUtils.Device.getNetworkInfo;
import static net.midanex.sdk.internal.SystemUtils.Device.warmUp;
import static net.midanex.sdk.internal.SystemUtils.Device.wrapLoadError;
import static net.midanex.sdk.util.DeviceInfo.getAppName;
import static net.midanex.sdk.util.DeviceInfo.getAppPackage;
import static net.midanex.sdk.util.DeviceInfo.getDeviceId;

/**
 * The {@link Rtcc} class represents the entry point to the SDK.
 */
@Keep
public final class Rtcc {

  static {
    // Runs once when the class is loaded and writes the build identification to the Android log
    // before any instance exists.
    Log.i("Rtcc", String.format("Version:%s, Code:%d, Date:%s, Git:#%s, Mucl:%d, Type:%s",
        "2.1.0", 2010000, "2019-06-28 14:59:37 UTC", "11307ef", 1257, "release"));
  }

  /**
   * Logger for the engine category; its debug level also decides how much the HTTP request in
   * jni_getHap logs.
   */
  private static final LeveledLogger log = LeveledLogger.forCategory(LeveledLogger.LogCategory.ENGINE);

  /**
   * Placeholder inside HAP_DEFAULT that generateHapFromUserInput replaces with the numeric level
   * passed from native code.
   */
  private static final String HAP_PATTERN = "{#}";
  private static final String HAP_DEFAULT = "https://hap" + HAP_PATTERN + ".voice-cloud.example/v3/rtcc/mobile/";

  private static final Pattern PATTERN_IP = Pattern.compile("<local.+addr=\"(.+?)\".*/>");


  /**
   * Checked by the constructor before the native library is loaded.
   */
  public static final AndroidPermission[] REQUIRED_PERMISSIONS = new AndroidPermission[]{AndroidPermission.INTERNET};

  /**
   * Upper bound for connectionRetryCount in jni_eventCB; once it is exceeded the connection is
   * torn down with NETWORK_ERROR.
   */
  private static final int MAX_CONNECTION_RETRY_COUNT = 100;

  public static int VERSION_CODE = 2010000;
  public static String VERSION_NAME = "2.1.0";

  /**
   * Warning: this might cause leaks.
   */
  @SuppressLint("StaticFieldLeak")
  private static volatile Rtcc instance = null;

  /**
   * Receives every Status change from updateStatus and the final Error from teardownInternal.
   */
  final EventBus bus;
  final Context context;
  private final NativeInterface nativeInterface;

  private final CallController callModule;
  private final RosterModule rosterModule;
  private final PresenceModule presenceModule;
  private final DataChannel dataChannelModule;
  private final MeetingPointModule meetingPointModule;

  private final NetworkStats statsModule;
  private final AcdController acdModule;
  private final EngineConfig engineConfig;

  /**
   * Bundle that lives as long as the instance and is handed out unchanged by extras().
   */
  private final Bundle extras = new Bundle();

  /**
   * Volatile so that public methods called from app threads see changes made inside the
   * synchronized native callbacks and the teardown thread.
   */
  volatile Status status = Status.IDLE;
  /**
   * Set by teardown(Error) or disconnect(Error), read once by teardownInternal, posted on the bus,
   * then cleared; a null value makes teardownInternal post DISCONNECTED.
   */
  private Error pendingDisconnectionReason;

  User user;     // current active user, if any

  /**
   * Toggled only by goToBackground and goToForeground, each after its CONNECTED status check
   * passes.
   */
  boolean isInBackground = false;

  /**
   * Reset to zero by connect and by a successful connection event, then raised by each retry
   * event.
   */
  private int connectionRetryCount;

  /**
   * The permission check runs first, so a missing INTERNET permission fails before the library is
   * loaded. The library is loaded before any module is built. A failed load is thrown as the error
   * that wrapLoadError returns.
   */
  Rtcc(Context appCtx, NativeInterface nativeInterface, EventBus bus) throws RuntimeException {

    this.context = appCtx.getApplicationContext(); // Always get the application context
    this.nativeInterface = nativeInterface;
    this.bus = bus;

    checkPermissions(Rtcc.log, appCtx, Rtcc.class.getSimpleName(), REQUIRED_PERMISSIONS);

    loadLibrary();

    // The ACD and call controllers are created last, after the other modules, all of which receive
    // this instance.
    rosterModule = new RosterModule(this, RosterModule.RosterListener.NONE);
    presenceModule = new PresenceModule(this, PresenceModule.PresenceSetter.DEFAULT);
    dataChannelModule = new DataChannel(this, DataChannel.DataChannelNative.DEFAULT);

    meetingPointModule = new MeetingPointModule(this, MeetingPointModule.NoOpCallback.NONE);

    statsModule = new NetworkStats(this, NetworkStats.NetworkStatsSource.DEFAULT);

    engineConfig = new EngineConfig(EngineConfig.EngineNative.DEFAULT);

    acdModule = new AcdController(this, AcdController.AcdBackend.NATIVE);
    callModule = new CallController(this, CallController.CallNative.DEFAULT);

    // The listener forwards later NATIVE log-level changes to the engine; the call below pushes
    // the level that is in effect now.
    LeveledLogger.forCategory(LeveledLogger.LogCategory.NATIVE).addListener(new LeveledLogger.LogLevelListener() {
      @Override public void onLevelChanged(LeveledLogger logger, int level) {
        Rtcc.this.nativeInterface.setLoggerLevel(level);
      }
    });

    nativeInterface.setLoggerLevel(LeveledLogger.forCategory(LeveledLogger.LogCategory.NATIVE).getLevel()); // write current log level
  }

  /**
   * Authenticate a previously created user based on the user's class
   */
  private void authenticate() {

    // Reads the auth id and type from the context and the app id from the current user; the caller
    // must have set user, which connect does.
    final int authId = getAuthId(context);
    final int authType = getAuthType(context);
    final String appId = user.getAppId();

    // The concrete User subclass picks the native method: a token, a pin with a suffix, or a uid
    // with a suffix. The token is masked in the log while the pin and uid are logged as is.
    if (user instanceof User.InternalUser) {
      final String token = ((User.InternalUser) user).getToken();

      if (log.isDebugEnabled())
        log.debug("authenticateInternal(appid=%s, token=%s, type=%s, id=%d)", appId, "***", AuthTypeNames.nameOf(authType), authId);

      nativeInterface.authenticateInternal(appId, token, authType, authId);

    } else if (user instanceof User.PinUser) {
      final String pin = ((User.PinUser) user).getPin();
      final String suffix = ((User.PinUser) user).getSuffix();

      if (log.isDebugEnabled())
        log.debug("authenticateSixDigits(appid=%s, uid=%s, suffix=%s, type=%s, id=%d)", appId, pin, suffix, AuthTypeNames.nameOf(authType), authId);

      nativeInterface.authenticateSixDigits(appId, pin, suffix, authType, authId);

    } else if (user instanceof User.ExternalUser) {
      final String uid = ((User.ExternalUser) user).getUid();
      final String suffix = ((User.ExternalUser) user).getSuffix();

      if (log.isDebugEnabled())
        log.debug("authenticateExternal(appid=%s, uid=%s, suffix=%s, type=%s, id=%d)", appId, uid, suffix, AuthTypeNames.nameOf(authType), authId);

      nativeInterface.authenticateExternal(appId, uid, suffix, authType, authId);

    } else {
      // Any other subtype is only logged; nothing is sent, and status stays CONNECTING.
      log.error("authenticate() error: Unknown user " + user);
    }
  }

  /**
   * Every engine call goes through this interface, so the package-private constructor can take an
   * implementation other than DEFAULT.
   */
  public interface NativeInterface {

    void authenticateExternal(String appid, String uid, String suffix, int type, int id);

    void authenticateInternal(String appid, String token, int type, int id);

    void authenticateSixDigits(String appid, String pin, String suffix, int type, int id);

    void brutalDisconnect();

    void connect(Rtcc obj, int network, int mode, int partnerId);

    void disconnect();

    void finishDisconnect();

    void goToBackground();

    void goToForeground();

    void setLoggerLevel(int level);

    void setOssData(String appName, String secondName);

    void setStartupDetails(String device, String networkInfo, String appPackage);

    /**
     * Forwards each method one-to-one to the matching static method of Jni.
     */
    NativeInterface DEFAULT = new NativeInterface() {
      @Override public void brutalDisconnect() {
        Jni.nBrutalDisconnect();
      }

      @Override public void setLoggerLevel(int level) {
        Jni.nSetLoggerLevel(level);
      }

      @Override public void disconnect() {
        Jni.nDisconnect();
      }

      @Override public void connect(Rtcc obj, int network, int mode, int partnerId) {
        Jni.nConnect(obj, network, mode, partnerId);
      }

      @Override public void authenticateExternal(String appid, String uid, String suffix, int type, int id) {
        Jni.nAuthenticateExternal(appid, uid, suffix, type, id);
      }

      @Override public void authenticateInternal(String appid, String token, int type, int id) {
        Jni.nAuthenticateInternal(appid, token, type, id);
      }

      @Override public void authenticateSixDigits(String appid, String pin, String suffix, int type, int id) {
        Jni.nAuthenticateSixDigits(appid, pin, suffix, type, id);
      }

      @Override public void finishDisconnect() {
        Jni.nDisconnectEnd();
      }

      @Override public void goToBackground() {
        Jni.nGoToBackground();
      }

      @Override public void goToForeground() {
        Jni.nGoToForeground();
      }

      @Override public void setStartupDetails(String device, String networkInfo, String appPackage) {
        Jni.nSetStartupDetails(device, networkInfo, appPackage);
      }

      @Override public void setOssData(String appName, String secondName) {
        Jni.nSetOssData(appName, secondName);
      }
    };
  }

  /**
   * Lifecycle: connect moves IDLE to CONNECTING, a connection event moves it to CONNECTED (also
   * from NETWORK_LOST), a lost link moves CONNECTED to NETWORK_LOST, disconnect or teardown sets
   * DISCONNECTING, and teardownInternal ends in IDLE.
   */
  public enum Status {
    IDLE,
    CONNECTING,
    CONNECTED,
    NETWORK_LOST,
    DISCONNECTING
  }

  /**
   * Reasons posted on the bus by teardownInternal when a connection ends; DISCONNECTED is posted
   * when no other reason is pending.
   */
  public enum Error {
    NETWORK_ERROR("Could not connect to server"),
    BAD_CREDENTIALS("Wrong credentials"),
    NETWORK_LOST("Device lost network connection"),
    DISCONNECTED("Manual disconnection");

    Error(String message) {

    }
  }

  /**
   * Native callbacks are synchronized on this instance, so they run one at a time and never
   * overlap with teardownInternal.
   */
  @Keep protected synchronized void jni_acdQueueCB(int index, int length) {
    log.debug("acdPositionCB(index=%d, length=%d)", index, length);
    acdModule.onQueueUpdated(index, length);
  }

  @Keep protected synchronized void jni_acdReadyCB(String uid) {
    log.debug("acdReadyCB(uid=%s)", uid);
    acdModule.onReady(uid);
  }

  @Keep synchronized void jni_audioCB(boolean start) {
    log.debug("audioCB(start=%b)", start);
    // Audio starts and stops are applied only while the call has not ended.
    if (checkCallNotEnded(Rtcc.log, callModule.call)) callModule.setAudioStarted(start);
  }

  @Keep synchronized void jni_audioFrameLengthCB(int length) {
    log.debug("audioFrameLengthCB(frameLength=%d)", length);
    callModule.setAudioFrameSize(length);
  }

  @Keep synchronized void jni_audioFrequencyCB(int frequency) {
    log.debug("audioFrequencyCB(frequency=%d)", frequency);
    callModule.setAudioSampleRate(frequency);
  }

  /**
   * Each of the three known commands is forwarded unchanged to onCallEvent. The first logs param
   * by its name and the other two log it in hex; unknown commands are only logged.
   */
  @Keep synchronized void jni_callCB(int cmd, int callid, int param, String string) {
    switch (cmd) {
      case 24832:
        log.debug("callCB(cmd=%s, callId=%d, param=%s, string=%s)", CommandNames.nameOf(cmd), callid, CallParamNames.nameOf(param), string);
        callModule.onCallEvent(cmd, callid, param, string);
        break;

      case 28928:
        log.debug("callCB(cmd=%s, callId=%d, param=%x, string=%s)", CommandNames.nameOf(cmd), callid, param, string);
        callModule.onCallEvent(cmd, callid, param, string);
        break;

      case 29440:
        log.debug("callCB(cmd=%s, callId=%d, param=%x, string=%s)", CommandNames.nameOf(cmd), callid, param, string);
        callModule.onCallEvent(cmd, callid, param, string);
        break;

      default:
        log.warn("callCB(cmd=%x, callId=%d, param=%x, string=%s) Unknown cmd", cmd, callid, param, string);

    }
  }

  @Keep synchronized void jni_dataChannelAckCB(int id, int flag, String uid) {

    if (log.isDebugEnabled()) log.debug("dataChannelAckCB(id=%d, flag=%d, uid=%s)", id, flag, uid);

    dataChannelModule.onAck(id, flag, uid);
  }

  @Keep synchronized void jni_dataChannelCB(int id, String uid, byte[] payload) {

    if (log.isDebugEnabled()) log.debug("dataChannelCB(id=%d, uid=%s, payload=%s)", id, uid, DataChannel.toText(payload));

    dataChannelModule.onOutOfBand(id, uid, payload);
  }

  @Keep synchronized void jni_dataChannelInBandCB(byte[] data) {

    if (log.isDebugEnabled()) log.debug("dataChannelInbandCB(payload=%s)", DataChannel.toText(data));

    dataChannelModule.onInBand(data);
  }

  /**
   * Connection lifecycle events from the engine. This is the only callback that changes status in
   * response to the engine, apart from the bad-credentials command.
   */
  @Keep synchronized void jni_eventCB(int cmd, int param, String string) {


    switch (cmd) {
      case 4352:
        log.debug("eventCB(cmd=%s, param=%s, string=%s) status=%s", EventCmdNames.nameOf(cmd), EventParamNames.nameOf(param), string, status);

        switch (param) {
          // Connection established: the event is ignored while DISCONNECTING so a late success
          // cannot revive a connection being closed.
          case 4544:
            if (status == Status.DISCONNECTING) return;

            // A success clears the retry counter so later retries start counting from zero.
            connectionRetryCount = 0;

            if (status != Status.CONNECTED) updateStatus(Status.CONNECTED);

            // A non-empty string from the engine replaces the user's display name; an empty or
            // null string makes the user sync its own name instead.
            if (user != null) {
              if (!TextUtils.isEmpty(string)) {
                log.info("Overriding display name: " + string);
                user.setDisplayName(string);

              } else {
                user.syncDisplayName();
              }
            }
            break;

          // The effect depends on status: while CONNECTING it ends with NETWORK_ERROR, while
          // CONNECTED it becomes NETWORK_LOST, and while DISCONNECTING it finishes teardown
          // keeping the reason already pending. In IDLE or NETWORK_LOST nothing happens.
          case 4368:
            switch (status) {
              case CONNECTING:
                teardown(Error.NETWORK_ERROR);
                break;
              case CONNECTED:
                updateStatus(Status.NETWORK_LOST);
                break;
              case DISCONNECTING:
                teardown();
                break;
            }
            break;

          case 4448:
            break;

          // Binding the user here is what disconnect() checks while CONNECTING, to choose between
          // a local teardown and a native disconnect. After that local teardown no user is left to
          // bind.
          case 4384:
            if (user != null) user.setRtcc(this);
            break;

          case 4515:
            teardown(Error.NETWORK_ERROR);
            break;

          case 4516:
            teardown(Error.NETWORK_ERROR);
            break;

          // Authentication is sent only during CONNECTING, so a repeat of this event after
          // connecting does not authenticate again.
          case 4519:
            if (status == Status.CONNECTING) authenticate();
            break;

          case 4432:
            // Post-increment compares the old value: events with old values 0 through 100 are only
            // logged, and the 102nd retry (old value 101) tears down.
            if (connectionRetryCount++ > MAX_CONNECTION_RETRY_COUNT) {
              log.info("Maximum connection retry count reached, disconnecting to preserve battery.");
              teardown(Error.NETWORK_ERROR);
            } else {
              log.info("Connection retry count = " + connectionRetryCount);
            }
            break;

          // Goes through the native disconnect with NETWORK_ERROR pending, not a local teardown,
          // so the engine closes the session itself.
          case 4545:
            disconnect(Error.NETWORK_ERROR);
            break;

          default:
            log.warn("eventCB(cmd=%s, param=%x, string=%s) status=%s Unknown param", EventCmdNames.nameOf(cmd), param, string, status);
            break;
        }


        break;

      case 5376:
        log.debug("eventCB(cmd=%s, param=%x, string=%s) status=%s", EventCmdNames.nameOf(cmd), param, string, status);
        break;

      // Bad credentials: the native disconnect records BAD_CREDENTIALS as the pending reason, and
      // the teardown that follows posts it.
      case 4608:
        log.debug("eventCB(cmd=%s, param=%x, string=%s) error=%s", EventCmdNames.nameOf(cmd), param, string, Error.BAD_CREDENTIALS.name(), status);
        disconnect(Error.BAD_CREDENTIALS);
        teardown();
        break;

      default:
        log.warn("eventCB(cmd=%x, param=%x, string=%s) status=%s Unknown cmd", cmd, param, string, status);
        break;
    }
  }

  /**
   * The floor array reaches the participant manager only while a call exists; otherwise it is only
   * logged.
   */
  @Keep synchronized void jni_floorCB(int[] floor) {

    if (log.isDebugEnabled()) log.debug("floorCB(%s)", Arrays.toString(floor));

    if (callModule.call != null) callModule.call.participantManager.setFloor(floor);
  }

  /**
   * Data and control commands go to separate module methods; the param is logged with a different
   * name table for each.
   */
  @Keep synchronized void jni_meetingpointCB(int cmd, int param, Object data) {
    switch (cmd) {
      case 12288:
        log.debug("meetingpointCB(cmd=%s, param=%s, data=%s)", MeetingPointCmdNames.nameOf(cmd), MeetingPointDataNames.nameOf(param), String.valueOf(data));
        meetingPointModule.onData(param, data);
        break;

      case 12304:
        log.debug("meetingpointCB(cmd=%s, param=%s, data=%s)", MeetingPointCmdNames.nameOf(cmd), MeetingPointControlNames.nameOf(param), String.valueOf(data));
        meetingPointModule.onControl(param, data);
        break;

      default:
        log.warn("meetingpointCB(cmd=%x, param=%x, data=%s) Unknown cmd", cmd, param, String.valueOf(data));
        break;
    }
  }

  /**
   * Errors are logged per command.
   */
  @Keep synchronized void jni_meetingpointErrorCB(int cmd, int action, String mid, String message) {
    switch (cmd) {
      case 12288:
        log.debug("meetingpointErrorCB(cmd=%s, action=%s, mpid=%s, message=%s)", MeetingPointCmdNames.nameOf(cmd), MeetingPointActionNames.nameOf(action), mid, message);
        break;

      case 12304:
        log.debug("meetingpointErrorCB(cmd=%s, action=%s, mpid=%s, message=%s)", MeetingPointCmdNames.nameOf(cmd), MeetingPointActionNames.nameOf(action), mid, message);
        break;

      default:
        log.warn("meetingpointErrorCB(cmd=%x, action=%x, mpid=%s, message=%s) Unknown cmd", cmd, action, mid, message);
        break;
    }
    // The module receives every error, including ones with an unknown command.
    meetingPointModule.onError(cmd, action, mid, message);
  }

  /**
   * Participant updates with no active call are dropped after logging.
   */
  @Keep synchronized void jni_participantCB(int id, boolean isDeafened, boolean isMuted, boolean isAdmin, boolean isSendingVideo, boolean isTalking, boolean isLocked) {

    if (log.isDebugEnabled())
      log.debug("participantCB(id=%d, isDeafened=%b, isMuted=%b, isAdmin=%b, isSendingVideo=%b, isTalking=%b, isLocked=%b",
          id, isDeafened, isMuted, isAdmin, isSendingVideo, isTalking, isLocked);

    if (null != callModule.call)
      callModule.call.participantManager.updateParticipant(id, isDeafened, isMuted, isAdmin, isSendingVideo, isTalking, isLocked);
  }

  /**
   * Replaces the whole participant list together with the local participant's id; this is also
   * dropped when there is no call.
   */
  @Keep synchronized void jni_participantsCB(int localId, Participant[] participants) {
    if (log.isDebugEnabled())
      log.debug("participantsCB(userId=%d, participants=%s)", localId, Arrays.toString(participants));

    if (null != callModule.call)
      callModule.call.participantManager.setParticipants(localId, participants);
  }

  @Keep synchronized void jni_pointerCB(float x, float y, int flags) {

    if (log.isDebugEnabled()) log.debug("pointerCB(x=%.4f, y=%.4f, flag=%d)", x, y, flags);

    callModule.dispatchPointer(x, y, flags);
  }

  /**
   * A batch with a null uid is logged and discarded; otherwise all five values are passed to the
   * presence module unchanged.
   */
  @Keep synchronized void jni_presenceCB(int index, int value, int length, String userId, boolean isRoster) {

    log.debug("presenceCB(index=%d, value=%d, length=%d, uid=%s, isRoster=%b)", index, value, length, userId, isRoster);

    if (userId == null) {
      log.debug("[uid] must not be null");
    } else presenceModule.onPresenceBatch(index, value, length, userId, isRoster);
  }

  /**
   * Roster changes are handled by the presence module, not by rosterModule.
   */
  @Keep synchronized void jni_rosterCB(int index, int length) {

    log.debug("rosterCB(delta=%d, rosterLength=%d)", index, length);

    presenceModule.onPresenceUpdate(index, length);
  }

  /**
   * Both known share commands are forwarded unchanged; unknown commands are only logged.
   */
  @Keep synchronized void jni_shareCB(int cmd, int param) {
    switch (cmd) {
      case 37635:
        log.debug("shareCB(cmd=%s, param=%s)", CommandNames.nameOf(cmd), MediaParamNames.nameOf(param));
        callModule.onShareEvent(cmd, param);
        break;

      case 37636:
        log.debug("shareCB(cmd=%s, param=%s)", CommandNames.nameOf(cmd), MediaParamNames.nameOf(param));
        callModule.onShareEvent(cmd, param);
        break;

      default:
        log.warn("shareCB(cmd=%x, param=%x) Unknown cmd", cmd, param);

    }
  }

  /**
   * The status code is logged by its name from RegistrationStatusNames.
   */
  @Keep synchronized void jni_userRegistrationCB(int status, int length) {

    log.debug("userRegistrationCB(status=%s, length=%d)", RegistrationStatusNames.nameOf(status), length);

    // A callback that arrives after teardown has cleared the user is dropped.
    if (user != null) user.updateRegistration(status, length);
  }

  /**
   * Two commands are forwarded as video events; the third sets the video profile from param.
   * Unknown commands are only logged.
   */
  @Keep synchronized void jni_videoCB(int cmd, int param) {
    switch (cmd) {
      case 37424:
        log.debug("videoCB(cmd=%s, param=%s)", CommandNames.nameOf(cmd), MediaParamNames.nameOf(param));
        callModule.onVideoEvent(cmd, param);
        break;

      case 37440:
        log.debug("videoCB(cmd=%s, param=%s)", CommandNames.nameOf(cmd), MediaParamNames.nameOf(param));
        callModule.onVideoEvent(cmd, param);
        break;

      case 37392:
        log.debug("videoCB(cmd=%s, param=%s)", CommandNames.nameOf(cmd), VideoParamNames.nameOf(param));
        callModule.setVideoProfile(param);
        break;

      default:
        log.warn("videoCB(cmd=%x, param=%x) Unknown cmd", cmd, param);
        break;

    }
  }

  /**
   * Returns null for null or empty input or when nothing matches. On a match it also stores the
   * address as the current user's server sid when a user exists.
   */
  private static String detectIpAddress(String string) {
    if (!TextUtils.isEmpty(string)) {

      // Newlines become spaces because "." in the pattern does not match line breaks, so a tag
      // spread over lines can still match.
      string = string.replaceAll("\n", " ");
      Matcher matcher = PATTERN_IP.matcher(string);

      if (matcher.find()) {
        try {
          String ip = matcher.group(1);
          User user = instance().user();
          if (user != null) user.setServerSid(ip);
          return ip;
        } catch (IllegalStateException e) {
          return null;
        }

      }
    }
    return null;
  }

  /**
   * Example: level 3 and secondary name "//abc" give HAP_DEFAULT with {#} replaced by 3, followed
   * by "abc". Leading slashes are stripped so the result has a single slash. A null or empty name
   * returns just the base.
   */
  private static String generateHapFromUserInput(String secondaryName, int secondLev) {
    String hap = HAP_DEFAULT.replace(HAP_PATTERN, String.valueOf(secondLev));

    if (TextUtils.isEmpty(secondaryName)) return hap;
    return hap + secondaryName.replaceAll("^/+", "");
  }

  /**
   * This is called from native code and runs the request on the calling thread. It returns the
   * response text only when response.isSuccessful() is true. It returns null when there is no
   * user, when that check fails, or on IOException.
   */
  @SuppressWarnings("unused")
  @Keep static String jni_getHap(int secondLev) {
    // Uses the singleton, so init must have run; if no user is connected no request is made.
    User user = instance().user();

    if (user != null) {
      final String url = generateHapFromUserInput(user.getSecondaryName(), secondLev);


      try {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();

        // Full bodies are logged only when debug logging is enabled; otherwise only the request
        // and response lines are logged.
        logging.setLevel(log.isDebugEnabled() ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.BASIC);

        // A new client is built for every call, and execute() blocks the native thread that called
        // this method.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(logging);
        OkHttpClient client = builder.build();

        Request.Builder request = new Request.Builder();
        request.url(url);
        Response response = client.newCall(request.build()).execute();

        // Only a 2xx answer is read. Its body is scanned for the server address before the text is
        // returned to native code.
        if (response.isSuccessful()) {
          String string = response.body().string();
          response.body().close();

          detectIpAddress(string);

          return string;
        }
        // A failed answer is closed too, so its connection is not leaked.
        response.close();

      } catch (IOException e) {
        e.printStackTrace();
        log.error("Error getHap(%s) %s", url, e.getLocalizedMessage());
        return null;
      }
    }
    return null;
  }

  @SuppressWarnings("unused")
  @Keep static String jni_getLocalIp() {
    return getLocalIp(log);
  }

  /**
   * Runs inside the constructor, so the native library is present before any module or native call
   * is used.
   */
  private void loadLibrary() {
    try {
      log.info("Loading Rtcc native library [libRtcc.so] for process pid=%d", android.os.Process.myPid());

      System.loadLibrary("Rtcc");

      // Warm-up runs on the AsyncTask executor so the constructor does not wait for it.
      AsyncTask.execute(new Runnable() {
        @Override public void run() {
          warmUp(context);
        }
      });

    } catch (UnsatisfiedLinkError e) {
      // Construction fails with this error, so init leaves instance null and a later init can try
      // again.
      throw wrapLoadError(context, e);
    }
  }

  /**
   * Only the first successful call creates the instance; later calls are ignored, even with a
   * different context.
   */
  public static void init(final Context context) {
    if (context == null) throw new NullPointerException("[context] parameter must not be null");

    // double-checked lock to write safely across threads when reading
    if (instance == null) {
      synchronized (Rtcc.class) {

        // Check again inside the lock that the field has not just been set
        if (instance == null) instance = new Rtcc(context, NativeInterface.DEFAULT, new EventBus(Looper.getMainLooper()));
      }
    }

  }

  /**
   * Throws AssertionError rather than returning null when init has not run.
   */
  public static Rtcc instance() {
    if (instance == null) throw new AssertionError("Rtcc.init(Context) must be called before!");
    return instance;
  }

  /**
   * Drops the native session at once, without changing status or running teardown.
   */
  void brutalDisconnect() {
    log.debug("brutalDisconnect()");
    nativeInterface.brutalDisconnect();
  }

  /**
   * Records the reason before teardown so that teardownInternal posts it instead of DISCONNECTED.
   */
  private void teardown(Error error) {
    pendingDisconnectionReason = error;
    teardown();
  }

  /**
   * The status change is posted right away on the caller's thread. The new thread calls the
   * synchronized teardownInternal, so when it starts from a native callback it waits until that
   * callback returns.
   */
  private void teardown() {
    updateStatus(Status.DISCONNECTING);
    // Spawn a thread to tear down the engine.
    new Thread(new Runnable() {
      @Override public void run() {
        teardownInternal();
      }
    }).start();
  }

  private synchronized void teardownInternal() {

    // The reason is read before the IDLE check.
    Error reason = pendingDisconnectionReason;

    // A second teardown that arrives after one has finished finds IDLE and returns; bad
    // credentials and a link loss while DISCONNECTING can both lead here.
    if (status == Status.IDLE) return;

    // Cleanup order: end the native disconnect, reset and drop the user, terminate any call, clear
    // meeting points and release the ACD entry. After that the reason and then IDLE are posted.
    nativeInterface.finishDisconnect();

    if (user != null) {
      user.reset();
      user = null;
    }

    if (callModule.call != null) callModule.call.terminate();

    meetingPointModule.clear();

    acdModule.releaseCurrent();

    // Listeners receive the reason before the IDLE status.
    bus.post(reason != null ? reason : Error.DISCONNECTED);
    // Clear any pending disconnection reason
    pendingDisconnectionReason = null;
    updateStatus(Status.IDLE);
  }

  /**
   * Nothing is posted when the status is unchanged, so repeated calls with the same value post
   * nothing.
   */
  private void updateStatus(Status to) {

    if (status != to) {
      status = to;
      switch (status) {
        // Losing the network also releases the current ACD entry; other states have no side effect
        // here.
        case NETWORK_LOST:
          acdModule.releaseCurrent();
          break;
      }

      // This should be the only place where we issue our status callbacks...
      bus.post(to);
    }
  }

  /**
   * Does nothing if already in the background or not CONNECTED; the second case is reported by
   * checkRtccStatus.
   */
  public void goToBackground() {

    log.debug("goToBackground()");

    if (isInBackground) {
      log.info("Rtcc is already in [background]");
      return;
    }

    if (!StateGuard.checkRtccStatus(log, this, Status.CONNECTED)) return;

    // The flag is set only after the status check passes. A call in progress is also dropped with
    // brutalDisconnect after the switch.
    isInBackground = true;
    if (callModule.getCall() != null) {
      nativeInterface.goToBackground();
      nativeInterface.brutalDisconnect();

    } else {
      nativeInterface.goToBackground();
    }

  }

  /**
   * Mirror of goToBackground: it needs the background flag and CONNECTED status. A call dropped on
   * the way to the background is not restored.
   */
  public void goToForeground() {

    log.debug("goToForeground()");

    if (!isInBackground) {
      log.info("Rtcc is already in [foreground]");
      return;
    }

    if (!StateGuard.checkRtccStatus(log, this, Status.CONNECTED)) return;

    isInBackground = false;

    nativeInterface.goToForeground();
  }

  public boolean isInBackground() {
    return isInBackground;
  }

  /**
   * Connects a user created from the given builder.
   *
   * @param userBuilder The builder to create the user from. Must not be null.
   * @return the User object created from the builder.
   */
  @SuppressWarnings("unchecked")
  public <U extends User> U connect(User.UserBuilder<U, ?> userBuilder) {

    // The builder is logged before the null check, so a null builder is logged as null before the
    // exception.
    if (log.isDebugEnabled()) {
      log.debug("connect(%s)", userBuilder);
    }

    if (userBuilder == null)
      throw new NullPointerException("[builder] must not be null");

    // Connecting is allowed only from IDLE; any other status throws IllegalStateException.
    if (!checkRtccStatus(Rtcc.log, this, Status.IDLE))
      throw new IllegalStateException("Cannot connect a user if not " + Status.IDLE.name());

    // The user is built before the status changes, so a failing builder leaves status IDLE.
    U user = (U) User.build(userBuilder);

    // Listeners notified of CONNECTING may still see the previous user until the next line sets
    // the new one.
    updateStatus(Status.CONNECTING);
    this.user = user;
    this.connectionRetryCount = 0;

    // Call the native to connect
    nativeInterface.connect(this, 2, 1, 0);

    // Startup details and app data are sent after the native connect starts, in this order.
    nativeInterface.setStartupDetails(getDeviceId(), getNetworkInfo(), getAppPackage(context));

    nativeInterface.setOssData(getAppName(context), user.getSecondaryName());

    return user;
  }

  /**
   * Gracefully disconnect if connected to a valid host, or silently drop if not.
   */
  public void disconnect() {

    log.debug("disconnect()");

    // In IDLE the call does nothing, so calling disconnect twice is harmless.
    if (!checkRtccStatus(log, this, Status.CONNECTING, Status.CONNECTED, Status.NETWORK_LOST, Status.DISCONNECTING)) return;


    switch (status) {
      case CONNECTING:
        // Without the binding, the engine has not reached the point where a native disconnect
        // applies, so the connection is torn down locally.
        if (user.getRtcc() == null) teardown(Error.DISCONNECTED);
        else disconnect(Error.DISCONNECTED);
        break;

      case CONNECTED:
        // If the check fails while CONNECTED, status is left as it is.
        if (!checkConnected(log, this)) return;

        disconnect(Error.DISCONNECTED);
        break;

      case NETWORK_LOST:
        // With the network lost, the native disconnect is sent and a local teardown is also
        // started, since the engine may not report the end.
        checkConnected(log, this);

        disconnect(Error.DISCONNECTED);
        teardown(Error.DISCONNECTED);
        break;

      case DISCONNECTING:
        // A repeated disconnect while DISCONNECTING forces the local teardown and sets
        // DISCONNECTED as the reason.
        teardown(Error.DISCONNECTED);
        break;
    }
  }

  /**
   * The reason is stored before the status change. The engine is expected to answer with a
   * link-loss event, which in DISCONNECTING starts teardown.
   */
  private void disconnect(Error reason) {

    pendingDisconnectionReason = reason;
    updateStatus(Status.DISCONNECTING);

    nativeInterface.disconnect();
  }

  /**
   * The value can change at any time from native callbacks or the teardown thread.
   */
  public Status status() {
    return status;
  }

  /**
   * @return a Context object for this application.
   */
  public Context context() {
    // Always the application context captured by the constructor, never the context passed to
    // init.
    return context;
  }


  /**
   * The bus created by init runs on the main looper.
   */
  public EventBus bus() {
    return this.bus;
  }

  /**
   * The instance of the call controller
   */
  public CallController call() {
    return callModule;
  }

  /**
   * The instance of ACD controller
   */
  public AcdController acd() {
    return acdModule;
  }

  public RosterModule roster() {
    return rosterModule;
  }

  public PresenceModule presence() {
    return presenceModule;
  }

  /**
   * Current user, or null if none is connected
   */
  public User user() {
    return user;
  }

  public Bundle extras() {
    return extras;
  }

  public DataChannel dataChannel() {
    return dataChannelModule;
  }

  public MeetingPointModule meetingPoint() {
    return meetingPointModule;
  }

  /**
   * Returns the engine configuration object built in the constructor.
   */
  public EngineConfig utils() {
    return engineConfig;
  }

  public NetworkStats stats() {
    return statsModule;
  }
}
