/*
 * Controls call audio on Android: it starts and stops an audio backend, mutes its recording and
 * playback, switches output between speaker and headset, and reacts to audio focus and phone
 * calls. onStart, onStop and the mute methods check the torn-down flag and then queue numbered
 * messages to AudioHandler. AudioHandler runs on its own HandlerThread and does the backend calls,
 * receiver registration, focus requests and Bluetooth SCO work. Two broadcast receivers follow
 * wired and Bluetooth headsets and change the route through updateAudioRoute, which posts an
 * AudioRouteEvent and re-applies speakerphone and SCO state. When focus is refused during a phone
 * call, both streams are muted and their earlier state is saved; PhoneStateMonitor restores them
 * after the call ends. release queues the message that quits the thread and marks the module torn
 * down.
 */
package net.midanex.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import net.midanex.sdk.event.call.AudioEvent;
import net.midanex.sdk.event.call.AudioRouteEvent;
import net.midanex.sdk.camera.AndroidPermission;
import net.midanex.sdk.camera.LeveledLogger;
import net.midanex.sdk.internal.ErrorFactory;
import net.midanex.sdk.internal.StateGuard;

/**
 * Share audio with other call participants.
 *
 * <p>
 * This module provides functions for sharing audio with other call participants. Use
 * {@link net.midanex.sdk.AudioModule.AudioRoute} to change the destination for received audio.
 *
 */
public class AudioModule {

    private final static LeveledLogger log = LeveledLogger.forCategory(LeveledLogger.LogCategory.AUDIO);
    /**
     * Passed to StateGuard.checkPermissions once, in the constructor.
     */
    private final static AndroidPermission[] permissions = new AndroidPermission[] { AndroidPermission.RECORD_AUDIO, AndroidPermission.MODIFY_AUDIO_SETTINGS };
    private final Rtcc rtcc;
    private final Call call;
    /**
     * Receives start, stop and mute commands only from AudioHandler's thread, never from the
     * public methods directly.
     */
    private final AudioBackend backend;
    private final AudioManager audioManager;
    private final HeadsetReceiver wiredHeadsetReceiver = new HeadsetReceiver();
    private final BluetoothReceiver bluetoothReceiver = new BluetoothReceiver();
    private final AudioHandler handler;
    /**
     * Built lazily by requestFocus on API 26 and above and kept, so that abandonAudioFocus can
     * give up focus with the same request object.
     */
    private AudioFocusRequest audioFocusRequest;
    /**
     * Set and cleared together with registerReceiver and unregisterReceiver, so repeated start or
     * stop messages never register or unregister the wired-headset receiver twice.
     */
    private boolean headsetRegistered;
    /**
     * Like headsetRegistered, but for the Bluetooth receiver, which is registered only when the
     * Bluetooth permission is granted.
     */
    private boolean bluetoothRegistered;
    /**
     * Written by BluetoothReceiver on connect and disconnect, and read by updateAudioState to
     * decide whether to start SCO retries.
     */
    private boolean bluetoothHeadsetConnected;
    /**
     * Caches the result of the last SCO start; startBluetooth does nothing while it is true and
     * stopBluetooth does nothing while it is false.
     */
    private boolean bluetoothScoOn;

    /**
     * Seam between the module and the audio engine; nativeImpl forwards each call to the matching
     * Jni method, and the constructor takes any implementation.
     */
    interface AudioBackend {
        AudioBackend nativeImpl = new AudioBackend() {
            @Override
            public void start(int sampleRate, int frameSize) {
                Jni.nStartAudio(sampleRate, frameSize);
            }

            @Override
            public void mutePlaying(boolean mute) {
                Jni.nMutePlaying(mute);
            }

            @Override
            public void stop() {
                Jni.nStopAudio();
            }

            @Override
            public void muteRecording(boolean mute) {
                Jni.nMuteRecording(mute);
            }
        };

        void start(int sampleRate, int frameSize);
        void muteRecording(boolean mute);
        void mutePlaying(boolean mute);
        void stop();
    }

    /**
     * Set by release; checkNotTornDown reads it from caller threads, so it is volatile.
     */
    private volatile boolean tornDown;
    private boolean recorderMuted;
    private boolean playerMuted;
    /**
     * True only while focus was refused during a phone call; applyAudioFocusGain then asks for
     * focus again instead of restoring mute state.
     */
    private boolean audioFocusRequired;
    /**
     * null means nothing to restore. applyAudioFocusLoss stores false here only when it mutes a
     * player that was playing, so restore unmutes it; a player the user muted stays muted.
     */
    private Boolean savedPlayerState;
    private Boolean savedRecorderState;

    /**
     * Read by message 1 when the backend starts; setSampleRate may be called from another thread,
     * hence volatile.
     */
    private volatile int sampleRate;
    private volatile int frameSize;

    /**
     * Tracks onStart and onStop calls directly, not the handler's progress, so it can be true
     * before the backend has started.
     */
    private boolean started;

    /**
     * Receiver of Wired Headset Plug/Unplug events.
     *
     * <p>
     * Wired Headset Receiver notifies about changes in audio route destination when user plugs or unplugs Wired Headset.
     */
    private class HeadsetReceiver extends BroadcastReceiver {
        @SuppressLint("InlinedApi")
        public final IntentFilter headsetFilter = new IntentFilter(
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? AudioManager.ACTION_HEADSET_PLUG : Intent.ACTION_HEADSET_PLUG
        );
        /**
         * Route to return to when the wired headset is unplugged; starts as SPEAKER so an unplug
         * without a seen plug falls back to the speaker.
         */
        private AudioRoute routeBeforePlug = AudioRoute.SPEAKER;

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // The extra is 0 for unplugged and 1 for plugged; a missing extra yields -1 and
                // falls to default, which ignores the broadcast.
                switch (intent.getIntExtra("state", -1)) {
                    case 0:
                        log.info("Wired Headset is unplugged");
                        // While Bluetooth A2DP or SCO is active the Bluetooth path owns the route,
                        // so unplugging a wired headset leaves it alone.
                        if (!isBluetoothOn(audioManager) && !audioManager.isBluetoothScoOn()) {
                            if (currentRoute != routeBeforePlug) {
                                updateAudioRoute(routeBeforePlug);
                            }
                        }
                        break;

                    case 1:
                        log.info("Wired Headset is plugged");
                        // The route is remembered even when Bluetooth blocks the switch below.
                        // Example: on SPEAKER, plug saves SPEAKER and moves to HEADSET; the next
                        // unplug goes back to SPEAKER.
                        routeBeforePlug = currentRoute;
                        if (!isBluetoothOn(audioManager) && !audioManager.isBluetoothScoOn()) {
                            if (currentRoute != AudioRoute.HEADSET) {
                                updateAudioRoute(AudioRoute.HEADSET);
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Receiver of Bluetooth connection events.
     *
     * <p>
     * Bluetooth Receiver notifies about changes in audio route destination when user connects or disconnects Bluetooth device.
     */
    private class BluetoothReceiver extends BroadcastReceiver {
        public final IntentFilter connectionFilter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        /**
         * Route restored on disconnect; defaults to SPEAKER if a disconnect arrives without an
         * earlier connect.
         */
        private AudioRoute routeBeforeConnect = AudioRoute.SPEAKER;

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // Both extras default to -1 when absent; the previous state is used only in the log
            // for intermediate states.
            final int prevState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);
            final int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
            switch (action) {
                case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
                    switch (state) {
                        case BluetoothHeadset.STATE_CONNECTED:
                            log.info("Bluetooth Headset connected to: " + (device != null ? " device: " + device.toString() : ""));
                            // The route before connect is saved before switching, so a later
                            // disconnect can undo the switch.
                            routeBeforeConnect = currentRoute;
                            bluetoothHeadsetConnected = true;
                            updateAudioRoute(AudioRoute.HEADSET);
                            break;

                        case BluetoothHeadset.STATE_DISCONNECTED:
                            log.info("Bluetooth Headset disconnected from: " + (device != null ? " device: " + device.toString() : ""));
                            bluetoothHeadsetConnected = false;
                            // Reverts only if the route is still HEADSET; a user who already
                            // picked SPEAKER keeps it.
                            if (currentRoute == AudioRoute.HEADSET) {
                                updateAudioRoute(routeBeforeConnect);
                            }
                            break;

                        default:
                            // Connecting and disconnecting states change neither the route nor the
                            // connected flag.
                            log.info("Bluetooth Headset connection state changed from " + prevState + " to " + state);
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Events processor.
     *
     * <p>
     * Audio Handler processes events such as changes in audio focus, changes in mute state,
     * stop command.
     */
    @SuppressLint("HandlerLeak")
    private class AudioHandler extends Handler implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Kept so message 8 can quit the looper this handler runs on.
         */
        private final HandlerThread thread;
        /**
         * Counts SCO start attempts for message 7; reset to 0 by messages 0 and 6 and when the
         * retry loop ends.
         */
        private int retryCount = 0;

        AudioHandler(HandlerThread thread) {
            super(thread.getLooper());
            this.thread = thread;
            // Queued first so the phone-state monitor is built on this handler thread, which has a
            // looper, before any start or stop is handled.
            sendEmptyMessage(-1);
        }

        @Override
        public void handleMessage(Message msg) {
            // Message numbers: -1 creates the phone monitor, 0 stops, 1 starts, 2 and 3 mute and
            // unmute recording, 4 and 5 mute and unmute playback, 6 stops SCO, 7 tries to start
            // SCO, 8 quits the thread.
            final Context context = rtcc.context();

            switch (msg.what) {
                case -1:
                    ensurePhoneListener(context);
                    break;


                case 0: {
                    // Cancels a start that is queued but not yet handled, so a stop posted after a
                    // start always wins. The mute message 2 posted by onStart is not cancelled.
                    // Queued SCO retries are cancelled too, so none starts SCO after the stop.
                    this.removeMessages(1);
                    this.removeMessages(7);
                    retryCount = 0;

                    state = AudioState.STOPPING;

                    // The Bluetooth receiver and SCO were set up only under the Bluetooth
                    // permission, so they are torn down under the same check.
                    if (AndroidPermission.BLUETOOTH.isGranted(context)) {
                        if (bluetoothRegistered) {
                            context.unregisterReceiver(bluetoothReceiver);
                            bluetoothRegistered = false;
                        }

                        stopBluetooth(context);
                    }

                    if (headsetRegistered) {
                        context.unregisterReceiver(wiredHeadsetReceiver);
                        headsetRegistered = false;
                    }

                    stopPhoneListener();

                    // Leaves communication mode before giving up focus, undoing the mode set when
                    // focus was gained.
                    audioManager.setMode(AudioManager.MODE_NORMAL);

                    final int res = abandonAudioFocus();
                    if (res != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        log.error("Unable to abandon Audio Focus: " + res);
                    }

                    backend.stop();

                    state = AudioState.STOPPED;
                    // Mute flags are reset without posting an AudioEvent, so a listener's last
                    // event may still show muted after a stop.
                    recorderMuted = false;
                    playerMuted = false;
                    audioFocusRequired = false;
                    break;
                }

                case 1: {
                    // Removes any stop message still in the queue when this start is handled.
                    this.removeMessages(0);

                    state = AudioState.STARTING;

                    // Receivers are registered before focus is requested, so route changes during
                    // start are already seen.
                    if (!headsetRegistered) {
                        context.registerReceiver(wiredHeadsetReceiver, wiredHeadsetReceiver.headsetFilter);
                        headsetRegistered = true;
                    }

                    if (AndroidPermission.BLUETOOTH.isGranted(context)) {
                        if (!bluetoothRegistered) {
                            context.registerReceiver(bluetoothReceiver, bluetoothReceiver.connectionFilter);
                            bluetoothRegistered = true;
                        }
                    }

                    // Uses the sample rate and frame size current at this moment; setters called
                    // later affect only the next start.
                    backend.start(sampleRate, frameSize);
                    requestAudioFocus(context);

                    state = AudioState.STARTED;
                    // Applies speakerphone and SCO for the current route now that the backend
                    // runs.
                    updateAudioState();
                    break;
                }

                // Messages 2 to 5 each change one backend mute, store the new flag, and post an
                // AudioEvent carrying both flags. The flags change only here, so isRecorderMuted
                // lags behind muteRecorder until the message runs.
                case 2:
                    backend.muteRecording(true);
                    recorderMuted = true;

                    rtcc.bus().post(new AudioEvent(call, true, playerMuted));
                    break;

                case 3:
                    backend.muteRecording(false);
                    recorderMuted = false;

                    rtcc.bus().post(new AudioEvent(call, false, playerMuted));
                    break;

                case 4:
                    backend.mutePlaying(true);
                    playerMuted = true;

                    rtcc.bus().post(new AudioEvent(call, recorderMuted, true));
                    break;

                case 5:
                    backend.mutePlaying(false);
                    playerMuted = false;

                    rtcc.bus().post(new AudioEvent(call, recorderMuted, false));
                    break;

                case 6:
                    // Ends any SCO retry loop before stopping SCO, so a queued retry cannot start
                    // it again.
                    removeMessages(7);
                    retryCount = 0;
                    stopBluetooth(context);
                    break;

                case 7: {
                    // Removes queued SCO stop messages before starting SCO.
                    this.removeMessages(6);

                    log.debug("startBluetoothSco() retry:" + retryCount);

                    // startBluetoothSco connects asynchronously, so SCO is often not on right
                    // after the first call; the check below and the delayed resend handle that.
                    startBluetooth(context);

                    // Retries stop once SCO reports on or once the counter passes 10. At one
                    // second apart, that is about ten seconds of attempts. The counter is reset
                    // whenever the loop ends, so a later SCO start gets its full attempts.
                    // Returning here has the same effect as breaking.
                    if (audioManager.isBluetoothScoOn() || ++retryCount > 10) {
                        retryCount = 0;
                        return;
                    }
                    this.sendEmptyMessageDelayed(7, 1000);
                    break;
                }

                case 8:
                    // Quitting the looper drops any message still queued, so nothing runs after
                    // release's message.
                    thread.quit();
                    break;
            }
        }

        @Override
        public synchronized void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    log.debug("onAudioFocusChange(AUDIOFOCUS_GAIN)");
                    applyAudioFocusGain();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    log.debug("onAudioFocusChange(AUDIOFOCUS_LOSS)");
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    log.debug("onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT)");
                    applyAudioFocusLoss();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    log.debug("onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)");
                    break;

                default:
                    log.debug("onAudioFocusChange(%d)", focusChange);
                    break;
            }
        }

        private void ensurePhoneListener(Context context) {
            // Created once and reused by every later start and stop of listening.
            if (phoneListener == null) {
                phoneListener = new PhoneStateMonitor(context);
            }
        }

        private void startBluetooth(Context context) {
            log.debug("startBluetooth()");
            if (!AndroidPermission.BLUETOOTH.isGranted(context)) {
                return;
            }
            if (bluetoothScoOn) {
                return;
            }
            // Sets the SCO-on flag right after starting SCO and records what the AudioManager
            // reports, which may still be false while the link connects.
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
            bluetoothScoOn = audioManager.isBluetoothScoOn();
        }

        private void stopBluetooth(Context context) {
            log.debug("stopBluetooth()");
            if (!AndroidPermission.BLUETOOTH.isGranted(context)) {
                return;
            }
            if (!bluetoothScoOn) {
                return;
            }
            // Turns the SCO flag off before stopping SCO, the reverse of startBluetooth's order.
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            bluetoothScoOn = false;
        }

        private PhoneStateMonitor phoneListener;

        private void startPhoneListener() {
            if (phoneListener != null) {
                phoneListener.startListening();
            }
        }
        private void stopPhoneListener() {
            if (phoneListener != null) {
                phoneListener.stopListening();
            }
        }
    }

    /**
     * Audio Phone State monitor
     *
     */
    private class PhoneStateMonitor extends PhoneStateListener {
        private final Context context;
        private final TelephonyManager telephonyManager;
        private boolean listening;
        /**
         * Previous call state, used to spot the change from a call back to idle.
         */
        private int lastCallState = TelephonyManager.CALL_STATE_IDLE;

        PhoneStateMonitor(final Context context) {
            this.context = context;
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }

        public void startListening() {
            if (telephonyManager == null) {
                return;
            }

            if (!listening) {
                log.debug("PhoneStateListener.listen()");
                // On API 22 and below READ_PHONE_STATE must be granted; without it, listening is
                // not started and listening stays false, so a later call tries again.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 && !AndroidPermission.READ_PHONE_STATE.isGranted(context)) {
                    log.warn("Permission [" + AndroidPermission.READ_PHONE_STATE + "] is required to use PhoneStateListener");
                    return;
                }
                listening = true;
                telephonyManager.listen(this, LISTEN_CALL_STATE);
            }
        }
        public void stopListening() {
            if (telephonyManager == null) {
                return;
            }

            if (listening) {
                log.debug("PhoneStateListener.unlisten()");
                telephonyManager.listen(this, LISTEN_NONE);
                listening = false;
                // Reset so a new listening session does not treat its first IDLE as the end of a
                // call seen in an earlier session.
                lastCallState = TelephonyManager.CALL_STATE_IDLE;
            }
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            log.debug("onCallStateChanged(%s -> %s)", callStateName(lastCallState), callStateName(state));
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // Only a change from ringing or off-hook to idle counts as a call ending;
                    // repeated IDLE reports do nothing.
                    if (lastCallState != TelephonyManager.CALL_STATE_IDLE) {
                        // Regains focus AUDIO_FOCUS_DELAY_MILLIS (2000 ms) after the call ends,
                        // run on the audio handler's thread.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                applyAudioFocusGain();
                            }
                        }, AUDIO_FOCUS_DELAY_MILLIS);
                    }
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // An answered or placed phone call mutes both streams and saves their earlier
                    // state for restoring.
                    applyAudioFocusLoss();
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    break;
            }

            // Updated after the switch, so the IDLE check above compares with the state before
            // this change.
            lastCallState = state;
        }
    }

    /**
     * Turns a TelephonyManager call state into a name for log lines; unknown values become
     * UNKNOWN.
     */
    private static String callStateName(int state) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE: return "IDLE";
            case TelephonyManager.CALL_STATE_OFFHOOK: return "OFFHOOK";
            case TelephonyManager.CALL_STATE_RINGING: return "RINGING";

            default:
                return "UNKNOWN";
        }
    }

    private AudioRoute currentRoute = AudioRoute.SPEAKER;
    /**
     * Written by the public start and stop methods and by the handler thread, so it is volatile.
     */
    private volatile AudioState state = AudioState.STOPPED;

    AudioModule(Rtcc rtcc, Call call, AudioBackend backend) {
        this.rtcc = rtcc;
        this.call = call;
        this.backend = backend;
        final Context context = rtcc.context();

        StateGuard.checkPermissions(log, context, AudioModule.class.getSimpleName(), permissions);

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // The first route follows what is connected at construction: HEADSET if a wired headset,
        // Bluetooth A2DP or SCO is active, otherwise SPEAKER.
        currentRoute = detectRoute(audioManager);
        setSpeakerphone(audioManager, currentRoute == AudioRoute.SPEAKER);

        final HandlerThread thread = new HandlerThread("AudioModuleHandlerThread");
        thread.start();
        // AudioHandler queues its setup message as soon as it exists, so the thread must already
        // be started here.
        handler = new AudioHandler(thread);
    }

    public void onStop() {
        log.debug("onStop()");
        if (!checkNotTornDown()) {
            return;
        }
        // Cleared even when already stopping or stopped, so isStarted reports false after any
        // onStop call made before release.
        started = false;

        switch (state) {
            // From STARTED the state is set to STOPPING here; from STARTING it stays until the
            // handler's message 0 sets it.
            case STARTED:
                this.state = AudioState.STOPPING;
                // fall through
            case STARTING:
                handler.sendEmptyMessage(0);
                break;

            case STOPPING:
                log.info("AudioModule is already [stopping]");
                break;

            case STOPPED:
                log.info("AudioModule is already [stopped]");
                break;
        }
    }

    public void onStart() {
        log.debug("onStart()");

        if (!checkNotTornDown()) {
            return;
        }
        started = true;

        // Repeated starts while starting or started do nothing, so at most one start message is
        // queued from STOPPED.
        switch (state) {
            case STARTING:
                log.info("AudioModule is already [starting]");
                break;

            case STARTED:
                log.info("AudioModule is already [started]");
                break;

            case STOPPED:
                this.state = AudioState.STARTING;
                // fall through
            case STOPPING:
                // When the call parameters disable audio, mute message 2 is queued before start
                // message 1, so the recorder is muted before the backend starts.
                if (!call.getParameters().isAudioEnabled()) {
                    handler.sendEmptyMessage(2);
                }
                handler.sendEmptyMessage(1);
                break;
        }
    }

    private static AudioRoute detectRoute(AudioManager audioManager) {
        // Any one of wired headset, Bluetooth A2DP or active SCO makes HEADSET the route.
        if (audioManager.isWiredHeadsetOn() || isBluetoothOn(audioManager) || audioManager.isBluetoothScoOn()) {
            return AudioRoute.HEADSET;
        }
        return AudioRoute.SPEAKER;
    }

    public AudioRoute getRoute() {
        return currentRoute;
    }

    void release() {
        // The quit message is queued behind any pending work, so queued messages run before the
        // thread ends.
        handler.sendEmptyMessage(8);

        // After this, onStart, onStop, muteRecorder and mutePlayer return early; saved mute states
        // are dropped so nothing is restored later.
        tornDown = true;
        recorderMuted = false;
        playerMuted = false;
        savedRecorderState = null;
        savedPlayerState = null;
    }

    private static boolean isBluetoothOn(AudioManager audioManager) {
        // Below API 26 the A2DP query is used; from API 26 the device list is scanned and any A2DP
        // output counts as on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return audioManager.isBluetoothA2dpOn();
        }

        final AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
        if (devices != null && devices.length > 0) {
            for (AudioDeviceInfo device : devices) {
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any exception from setSpeakerphoneOn is ignored, so a route change never fails because of
     * it.
     */
    private static void setSpeakerphone(final AudioManager audioManager, final boolean on) {
        try {
            audioManager.setSpeakerphoneOn(on);
        } catch (Exception ignored) {
        }
    }
    /**
     * Set the sample rate passed to the audio backend on start.
     *
     * @param rate sample rate
     */
    void setSampleRate(int rate) {
        // Takes effect only when start message 1 is handled; call before onStart for it to be
        // used.
        sampleRate = rate;
    }

    /**
     * Set the frame size passed to the audio backend on start.
     *
     * @param frameSize frame size
     */
    void setFrameSize(int frameSize) {
        // Like setSampleRate, read only when message 1 starts the backend.
        this.frameSize = frameSize;
    }

    // ------------------------------------------------------------------------------------

    private boolean checkNotTornDown() {
        // Logs and returns false after release, so callers can stop early.
        if (tornDown) {
            log.info("AudioModule must not be [teardown]");
            return false;
        }
        return true;
    }

    /**
     * Indicates whether the audio module has been started.
     *
     * @return {@code true} after {@link #onStart()} until {@link #onStop()}
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * Indicates whether sending of microphone data is muted.
     *
     * @return {@code true} if sending is muted, {@code false} otherwise
     */
    public boolean isRecorderMuted() {
        // Reflects the last mute message handled, not the last muteRecorder call, since the flag
        // is set on the handler thread.
        return recorderMuted;
    }

    /**
     * Mute or unmute microphone sending.
     *
     * <p>
     * Mute microphone data even if user speaks (optionally).
     *
     * <p>
     * Events are sent through {@link AudioEvent}.
     *
     * @param mute {@code true} to mute audio recording
     */
    public void muteRecorder(boolean mute) {
        if (log.isDebugEnabled()) {
            log.debug("muteRecorder(%b)", mute);
        }
        if (!checkNotTornDown()) {
            return;
        }
        // Queues 2 to mute or 3 to unmute; the AudioEvent is posted when the handler runs it.
        handler.sendEmptyMessage(mute ? 2 : 3);
    }

    /**
     * Mute or unmute the player.
     *
     * <p>
     * Mute or unmute received audio playback.
     *
     * <p>
     * Events are sent through {@link AudioEvent}.
     *
     * @param mute {@code true} to mute received audio
     */
    public void mutePlayer(boolean mute) {
        if (log.isDebugEnabled()) {
            log.debug("mutePlayer(%b)", mute);
        }
        if (!checkNotTornDown()) {
            return;
        }
        // Queues 4 to mute or 5 to unmute playback.
        handler.sendEmptyMessage(mute ? 4 : 5);
    }

    /**
     * Set audio destination output: speaker or headset.
     *
     * <p>
     * Events are sent through {@link AudioRouteEvent}.
     *
     * @param route audio destination
     */
    public void setRoute(AudioRoute route) {
        if (log.isDebugEnabled()) {
            log.debug("route(%s)", route);
        }
        if (route == null) {
            // A null route is rejected with an error from ErrorFactory before any state changes.
            throw ErrorFactory.nullArgument("[route] must not be null");
        }
        // This path has no torn-down check, so a route change is still applied after release.
        updateAudioRoute(route);
    }

    // ------------------------------------------------------------------------------------

    private void updateAudioRoute(AudioRoute route) {
        log.debug("updateAudioRoute(%s -> %s)", currentRoute, route);

        // An AudioRouteEvent is posted only on a real change, but speakerphone and SCO are
        // re-applied even when the route is the same.
        if (currentRoute != route) {
            currentRoute = route;
            rtcc.bus().post(new AudioRouteEvent(call, route));
        }
        updateAudioState();
    }

    /**
     * Wait in milliseconds between a phone call going idle and trying to regain audio focus.
     */
    private static final int AUDIO_FOCUS_DELAY_MILLIS = 2000;

    private void applyAudioFocusGain() {
        log.debug("applyAudioFocusGain(audioFocusRequiredAgain=%b)", audioFocusRequired);

        // Communication mode is set here only when focus is not pending; when it is,
        // requestAudioFocus sets the mode itself if granted.
        if (!audioFocusRequired) {
            if (audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        }

        if (audioFocusRequired) {
            requestAudioFocus(rtcc.context());
        } else {
            restorePlayerAndRecorderState();
        }
    }

    private void applyAudioFocusLoss() {
        log.debug("applyAudioFocusLoss()");

        // Saves and mutes only a recorder that is not muted and has no saved state yet, so a
        // second loss cannot overwrite the first saved value. Example: recorder unmuted, player
        // muted gives savedRecorderState false and a recorder mute; the player is left alone.
        if (savedRecorderState == null && !recorderMuted) {
            savedRecorderState = false;
            muteRecorder(true);
        }

        if (savedPlayerState == null && !playerMuted) {
            savedPlayerState = false;
            mutePlayer(true);
        }
    }

    private int abandonAudioFocus() {
        // On API 26 and above focus is given up with the cached request; below, with the handler
        // registered as listener.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? audioManager.abandonAudioFocusRequest(audioFocusRequest) : audioManager.abandonAudioFocus(handler);
    }

    @SuppressWarnings("deprecation")
    private int requestFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The request is built once with voice-communication usage and speech content and
            // reused for both requesting and abandoning.
            if (audioFocusRequest == null) {
                final AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();

                audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(playbackAttributes)
                        .setOnAudioFocusChangeListener(handler)
                        .build();
            }
            return audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            // Below API 26 focus is requested on the voice-call stream with the handler as
            // listener.
            return audioManager.requestAudioFocus(handler, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    private void requestAudioFocus(Context context) {
        log.debug("requestAudioFocus()");
        // The phone listener is stopped first; the branches below decide whether it is started
        // again.
        handler.stopPhoneListener();
        boolean audioFocusGain = true;

        int res = requestFocus();
        // A refused request counts as lost focus only while a phone call is ringing or off-hook;
        // with an idle or unknown call state the code goes ahead as if focus was granted.
        if (res != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            log.error("Unable to request Audio Focus");

            int state = TelephonyManager.CALL_STATE_IDLE;
            if (telephonyManager != null) {
                state = telephonyManager.getCallState();
            }
            log.warn("Current call state: " + callStateName(state));
            if (state != TelephonyManager.CALL_STATE_IDLE) {
                audioFocusGain = false;
            }
        }

        if (audioFocusGain) {
            audioFocusRequired = false;

            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            restorePlayerAndRecorderState();

            // Below API 21 call state is watched even after focus is granted, so a phone call can
            // mute and later restore audio.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // PhoneState events employed on API below LOLLIPOP
                handler.startPhoneListener();
            }
        } else {
            // Marks focus as pending, mutes and saves state, and listens for the phone call to
            // end; PhoneStateMonitor then calls applyAudioFocusGain, which requests focus again.
            audioFocusRequired = true;
            applyAudioFocusLoss();
            handler.startPhoneListener();
        }
    }

    private void restorePlayerAndRecorderState() {
        log.debug("restorePlayerAndRecorderState(restoreRecorderState=%s, restorePlayerState=%s)", String.valueOf(savedRecorderState), String.valueOf(savedPlayerState));

        // Each saved value is replayed through the public mute method and then cleared, so a
        // restore runs at most once per loss.
        if (savedRecorderState != null) {
            muteRecorder(savedRecorderState);
            savedRecorderState = null;
        }

        if (savedPlayerState != null) {
            mutePlayer(savedPlayerState);
            savedPlayerState = null;
        }

        // Re-applies speakerphone and SCO for the current route after focus returns.
        updateAudioState();
    }

    private void updateAudioState() {
        log.debug("updateAudioState(route=%s)", currentRoute);

        // HEADSET turns the speaker off; SCO retries start only for Bluetooth A2DP or a connected
        // Bluetooth headset, not for a wired headset alone.
        if (currentRoute == AudioRoute.HEADSET) {
            setSpeakerphone(audioManager, false);

            if (isBluetoothOn(audioManager) || bluetoothHeadsetConnected) {
                handler.sendEmptyMessage(7);
            }
        } else {
            // Any non-HEADSET route turns the speakerphone on and queues message 6 to end SCO and
            // its retries.
            setSpeakerphone(audioManager, currentRoute == AudioRoute.SPEAKER);
            handler.sendEmptyMessage(6);
        }
    }

    /**
     * Audio State.
     *
     */
    public enum AudioState {

        /** Audio module is being started */
        STARTING,

        /** Audio module is running */
        STARTED,

        /** Audio module is being stopped */
        STOPPING,

        /** Audio module is not running */
        STOPPED
    }

    /**
     * Audio Route.
     *
     */
    public enum AudioRoute {

        /** Stream desired audio to speaker */
        SPEAKER,

        /** Stream desired audio to headset */
        HEADSET;

        /**
         * Cycles through the routes in declared order. Example: SPEAKER has ordinal 0, so (0 + 1)
         * % 2 gives HEADSET; HEADSET gives (1 + 1) % 2 = 0, back to SPEAKER.
         */
        public AudioRoute next() {
            final AudioRoute[] list = values();
            return list[(ordinal() + 1) % list.length];
        }
    }
}
