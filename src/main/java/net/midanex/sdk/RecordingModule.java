/*
 * Tracks the recording state of one call and gates recording commands on it. start, pause and
 * resume first check readiness (not torn down, Rtcc connected, call active, participants present)
 * and then the expected state. start goes through the RecordingStarter, and pause and resume go
 * through the call driver. None of the commands changes the state. Only onRecordingEvent does,
 * when the native layer reports started, paused or stopped. teardown blocks all later commands.
 */
package net.midanex.sdk;

import net.midanex.sdk.event.call.RecordingEvent;
import net.midanex.sdk.internal.ErrorFactory;
import net.midanex.sdk.internal.StateGuard;
import net.midanex.sdk.camera.LeveledLogger;
import net.midanex.sdk.camera.LeveledLogger.LogCategory;

/**
 * RTC.cloud SDK Call and Conference Recording.
 *
 *
 */
public class RecordingModule {

    private static final LeveledLogger log = LeveledLogger.forCategory(LogCategory.RECORDING);

    /**
     * Each mode carries the integer handed to the native layer. For example, AUDIO_AND_VIDEO
     * passes 7.
     */
    public enum RecordingMode{

        /**
         * Record audio only.
         */
        AUDIO_ONLY(5),

        /**
         * Record audio and video.
         */
        AUDIO_AND_VIDEO(7);

        private final int value;

        RecordingMode(int value){
            this.value = value;
        }
    }

    /**
     * start needs UNDEFINED, so once a recording has reached STOPPED, a new start is rejected.
     */
    private enum RecordingState { UNDEFINED, RECORDING, PAUSED , STOPPED}

    private final Rtcc rtcc;
    private final Call call;

    private RecordingState state = RecordingState.UNDEFINED;

    /* Starts the recording in the native layer. */
    interface RecordingStarter {
        void start(String url, RecordingMode recordingMode);
        RecordingStarter DEFAULT = new RecordingStarter() {
            @Override
            public void start(String url, RecordingMode recordingMode) {
                Jni.nStartRecording(url, recordingMode.value);
            }
        };
    }
    private final RecordingModule.RecordingStarter starter;

    /**
     * Set only by teardown and never reset.
     */
    private boolean torndown;

    private boolean isReady(){

        // The checks run in order and stop at the first one that fails, which logs its own reason.
        return checkNotTornDown()
            && StateGuard.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)
            && StateGuard.checkCallStatus(log, call, Call.CallStatus.ACTIVE)
            && StateGuard.checkParticipants(log, call.getQualityMonitor());

    }

    private boolean checkNotTornDown(){
        if(this.torndown){
            log.info("RecordingModule must not be [teardown]");
            return false;
        }
        return true;
    }

    /**
     * The starter is injected so the native start can be replaced. The DEFAULT calls through Jni.
     */
    RecordingModule(Rtcc rtcc, Call call, RecordingStarter starter) {
        this.rtcc = rtcc;
        this.call = call;
        this.starter = starter;
    }

    /**
     * Starts the recording the current call or conference.
     * The command is ignored unless no recording has been started yet.
     * Recording state changes are notified by a {@link net.midanex.sdk.event.call.RecordingEvent}.
     *
     * @param recPath
     *            the specified recording file path
     * @param mode
     *            specify recording to be audio-only or audio and video
     *
     * @throws IllegalArgumentException
     *             if {@code recPath} is null
     */
    public void start(String recPath, RecordingMode mode) {
        if (log.isDebugEnabled()) log.debug("start(%s, %s)", recPath, mode);
        // The null check comes before readiness, so a null path throws even when no call is
        // active.
        if (recPath == null) {
            throw ErrorFactory.illegalArgument("Recording [url] must not be null");
        }
        if (!isReady()) {
            return;
        }

        if (!checkState(RecordingState.UNDEFINED)) {
            return;
        }

        // The state stays UNDEFINED until the started event arrives, so a second start sent before
        // that event also passes the check.
        starter.start(recPath, mode);
    }

    public boolean isRecording(){
        return this.state == RecordingState.RECORDING;
    }

    public boolean isActive(){
        return this.state == RecordingState.RECORDING || this.state == RecordingState.PAUSED;
    }

    public boolean isStopped(){
        return this.state == RecordingState.STOPPED;
    }

    /**
     * Pauses the recording of the current conference.
     */
    public void pause(){
        log.debug("pause()");
        if (!isReady()) {
            return;
        }
        if (!checkState(RecordingState.RECORDING)) {
            return;
        }
        // PAUSED is only set when the native paused event arrives, not by sending this control.
        this.call.driver.sendCallControl(Call.CallControl.PAUSERECORD, this.call.id);
    }

    /**
     * Resumes the call or conference recording.
     */
    public void resume(){
        log.debug("resume()");
        if (!isReady()) {
            return;
        }
        if (!checkState(RecordingState.PAUSED)) {
            return;
        }
        this.call.driver.sendCallControl(Call.CallControl.RESUMERECORD, this.call.id);
    }

    void teardown(){
        this.torndown = true;
        // The state returns to UNDEFINED, but the torndown flag still rejects every later command.
        this.state = RecordingState.UNDEFINED;
    }

    public boolean isPaused(){
        return this.state == RecordingState.PAUSED;
    }

    /**
     * Status codes other than these three are ignored. Only started posts an event with true;
     * paused and stopped both post false.
     */
    void onRecordingEvent(int status){
        switch (status){
        case 29088: // started
            this.state = RecordingState.RECORDING;
            rtcc.bus.post(new RecordingEvent(this.call, true));
            break;
        case 29089: // paused
            this.state = RecordingState.PAUSED;
            rtcc.bus.post(new RecordingEvent(this.call, false));
            break;
        case 29104: // stopped
            this.state = RecordingState.STOPPED;
            rtcc.bus.post(new RecordingEvent(this.call, false));
            break;
        }
    }

    private boolean checkState(RecordingState expected) {
        if (this.state != expected) {
            log.info("The [recording] must be [%s] but is [%s]", expected, this.state);
            return false;
        }
        return true;
    }
}
