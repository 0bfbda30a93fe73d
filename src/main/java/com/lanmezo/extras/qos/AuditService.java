/*
 * Runs the quality audit as a foreground service that drives one AuditSession through five stages
 * in a fixed order: hardware, camera, network connection, test call, report. advance() is the
 * single step function. A run method starts each stage, and a background task, bus event or timer
 * later finishes it on the main thread by calling completeStage or abortStage and then advance()
 * again. Every asynchronous callback first checks isCurrentStage, so late results are dropped.
 * Progress is posted on the Rtcc bus as AuditEvent objects.
 */
package com.lanmezo.extras.qos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.quality.QualityOfService;
import com.lanmezo.universal.util.DisplayUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import net.midanex.sdk.AudioControl;
import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.eventbus.Subscribe;

public class AuditService extends Service {

    /**
     * Set in onCreate and cleared in onDestroy; isIdle reads it to tell whether a service instance
     * is alive.
     */
    private static AuditService instance;

    /**
     * Outlives the service, so callers can read the last result through getCurrentSession;
     * startSession sets it and clearCurrentSession clears it.
     */
    private static AuditSession currentSession;
    private static final Call.CallParameters callOptions;

    static {
        // Options for the test call: video only, at the VGA profile, with audio off.
        Call.CallParameters parameters = new Call.CallParameters();
        parameters.setAudioEnabled(false);
        parameters.setVideoEnabled(true);
        parameters.setVideoProfile(AudioControl.VideoProfile.VGA);
        callOptions = parameters;
    }

    /**
     * Created once per service by startSession; null until the first start command.
     */
    AuditSession session;
    /**
     * Main-thread handler: background tasks post their results here, so stage changes and
     * advance() run on one thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    private final Rtcc rtcc = Rtcc.instance();

    static QualityOfService.Status toQualityStatus(AuditSession.MetricStatus status) {
        return toQualityStatusValue(status);
    }

    /**
     * Each call starts at most one stage and returns, and that stage's callback calls advance()
     * again. Hardware, camera and report must reach DONE to be passed. Network and call are also
     * passed when ABORTED, so a failed connection or call still reaches the report. A stage that
     * is neither PENDING nor passable makes advance() return without acting, so extra calls are
     * harmless.
     */
    final void advance() {
        if (session == null) return;
        if (session.is(AuditSession.StageState.ABORTED)) return;

        if (session.is(AuditSession.StageState.PENDING)) {
            session.begin();
        }

        if (!session.hardwareCheck.is(AuditSession.StageState.DONE)) {
            if (session.hardwareCheck.is(AuditSession.StageState.PENDING)) {
                runHardwareStage();
            }
            return;
        }

        if (!session.cameraCheck.is(AuditSession.StageState.DONE)) {
            if (session.cameraCheck.is(AuditSession.StageState.PENDING)) {
                runCameraStage();
            }
            return;
        }

        if (!session.networkCheck.is(AuditSession.StageState.DONE)
                && !session.networkCheck.is(AuditSession.StageState.ABORTED)) {
            if (session.networkCheck.is(AuditSession.StageState.PENDING)) {
                runNetworkStage();
            }
            return;
        }

        if (!session.callStage.is(AuditSession.StageState.DONE)
                && !session.callStage.is(AuditSession.StageState.ABORTED)) {
            if (session.callStage.is(AuditSession.StageState.PENDING)) {
                runCallStage();
            }
            return;
        }

        if (!session.overallCheck.is(AuditSession.StageState.DONE)) {
            if (session.overallCheck.is(AuditSession.StageState.PENDING)) {
                runReportStage();
            }
            return;
        }

        // Reached only after all five stages have been passed.
        session.complete();
        rtcc.bus().post(new AuditEvent.Finished(session));

        stopSelf();
    }

    private void tearDownCall() {
        final Rtcc.Status state = rtcc.status();
        final Call call = rtcc.call().getCall();

        // A live call is hung up, and the disconnect waits for its ENDED status. The listener is
        // registered before hangup2 so that event cannot be missed, and it unregisters itself
        // after disconnecting.
        if (call != null && call.getStatus() != Call.CallStatus.ENDED) {
            // Disconnect only once the call has really ended
            rtcc.bus().register(new Object() {
                @Subscribe
                public void onCallStatusEvent(StatusEvent event) {
                    Rtcc currentRtcc = Rtcc.instance();
                    if (event.getStatus() == Call.CallStatus.ENDED) {
                        currentRtcc.disconnect();
                        currentRtcc.bus().unregister(this);
                    }
                }
            });
            call.hangup2();
        } else if (state != Rtcc.Status.IDLE) {
            // With no live call, any non-idle connection is dropped directly.
            rtcc.disconnect();
        }
    }

    /**
     * Only the first abort marks the session and its running stage aborted and posts Aborted;
     * stopSelf runs on every call.
     */
    final void abort() {
        if (session != null && !session.is(AuditSession.StageState.ABORTED)) {
            session.abort();

            // Read after session.abort() but before abortStage, which clears currentStage, so this
            // captures the stage that was running.
            AuditStage stage = session.currentStage;
            if (stage != null) abortStage(stage);

            rtcc.bus().post(new AuditEvent.Aborted(session));
        }
        stopSelf();
    }

    private void showForegroundNotification() {
        // From Android 8 the channel must exist before a notification can be shown under its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    getString(QosStrings.universal_extras_qos_notification_channel_id),
                    getText(QosStrings.universal_extras_qos_notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW /* visible but discrete notification */
            );
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }

        NotificationCompat.Action stopAction = new NotificationCompat.Action(
                QosDrawables.universal_extras_qos_ic_close_black_24dp,
                getText(QosStrings.universal_extras_qos_notification_action_stop),
                AuditServiceReceiver.createStopIntent(this));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(QosStrings.universal_extras_qos_notification_channel_id));
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setCategory(Notification.CATEGORY_STATUS);
        builder.setColor(ContextCompat.getColor(this, QosColors.universal_colorNotification));
        builder.setUsesChronometer(true);
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.addAction(stopAction);
        builder.setLocalOnly(true);
        builder.setOnlyAlertOnce(true);
        // The large icon is set only below Android 7 and left null on newer versions.
        builder.setLargeIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? null : DisplayUtils.loadAppIcon(this));
        builder.setSmallIcon(QosDrawables.universal_extras_qos_ic_network_check_white_24dp);
        builder.setContentTitle(getText(QosStrings.universal_extras_qos_notification_title));

        // Indeterminate progress bar; no per-stage progress is shown.
        builder.setProgress(0, 0, true);

        Notification notification = builder.build();
        // Must follow startForegroundService, which start() uses from Android 8; onCreate calls
        // this right after registering on the bus.
        startForeground(QosIds.universal_extras_qos_notification_id, notification);
    }

    private void runHardwareStage() {
        final DeviceCheck check = session.hardwareCheck;
        beginStage(check);
        // Collection runs off the main thread; HardwareTaskFinish brings the result back through
        // handler.
        AsyncTask.execute(new HardwareTask(this, check));
    }

    private void runCameraStage() {
        final CameraCheck check = session.cameraCheck;
        beginStage(check);
        AsyncTask.execute(new CameraTask(this, check));
    }

    private void runNetworkStage() {
        final NetworkCheck check = session.networkCheck;
        beginStage(check);

        // Any non-idle connection state aborts the network stage and the whole audit, so the test
        // never works on an existing connection.
        Rtcc.Status state = rtcc.status();
        if (state != Rtcc.Status.IDLE) {
            abortStage(session.networkCheck);
            abort();
            return;
        }

        Environment environment = UniversalSdk.getInstance().defaultEnvironment().get();
        // With no configured environment, PROD is used.
        if (environment == null) environment = Environment.PROD;

        User.ExternalUser.ExternalUserBuilder userBuilder;
        // Each known environment logs in as its own test user; any other value returns without
        // connecting and leaves the stage ACTIVE.
        switch (environment) {
            case QUALIF: {
                User.ExternalUser.ExternalUserBuilder builder = User.externalUserBuilder("NetworkTestQualif", "network-qualif@network-test");
                builder.setSecondaryName("qualif");
                userBuilder = builder;
                break;
            }
            case PPR: {
                User.ExternalUser.ExternalUserBuilder builder = User.externalUserBuilder("NetworkTestPpr", "network-ppr@network-test");
                builder.setSecondaryName("ppr");
                userBuilder = builder;
                break;
            }
            case PROD: {
                User.ExternalUser.ExternalUserBuilder builder = User.externalUserBuilder("NetworkTestProd", "network@network-test");
                builder.setSecondaryName("prod");
                userBuilder = builder;
                break;
            }
            default:
                return;
        }
        // The outcome arrives later on the bus: onRtccStatus on CONNECTED, or onRtccError on
        // failure.
        rtcc.connect(userBuilder);
    }

    private void runCallStage() {
        final CallStage stage = session.callStage;
        beginStage(stage);
        // Dialing waits 400 ms and is skipped if the stage ended in the meantime.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isCurrentStage(stage)) {
                    // An external user may only call its own uid: the test account answers.
                    rtcc.call().callUid(((User.ExternalUser) rtcc.user()).getUid(), callOptions);
                    // The 60 s timeout counts from dialing; if the stage is still current then, it
                    // is aborted whether or not sampling has started.
                    handler.postDelayed(new CallStageTimeout(AuditService.this, stage),
                            TimeUnit.SECONDS.toMillis(60));
                }
            }
        }, 400);
    }

    private void runReportStage() {
        final OverallCheck check = session.overallCheck;
        beginStage(check);
        AsyncTask.execute(new ReportTask(this, check));
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onCallStatusEvent(StatusEvent statusEvent) {
        // ACTIVE enables the call's video (asks the engine to send it) and starts sampling. ENDED
        // while the stage is still current aborts it and moves on to the report.
        CallStage stage = session.callStage;
        // Ignores status events once the stage has ended, such as the ENDED that follows the
        // hangup in monitorCall after completeStage.
        if (!isCurrentStage(stage)) return;
        switch (statusEvent.getStatus()) {
            case ACTIVE:
                Call call = statusEvent.getCall();
                call.getAudioControl().restartVideo();
                monitorCall(stage);
                break;
            case ENDED:
                abortStage(stage);
                advance();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Registered before onStartCommand starts a session, so no stage callback event arrives
        // unseen.
        rtcc.bus().register(this);
        showForegroundNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering first keeps events raised during teardown away from this service.
        rtcc.bus().unregister(this);
        // A session that is not DONE is aborted, so subscribers still receive Aborted.
        if (session != null && !session.is(AuditSession.StageState.DONE)) {
            abort();
        }

        tearDownCall();
        instance = null;
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onRtccError(Rtcc.Error error) {
        final NetworkCheck networkCheck = session.networkCheck;
        // Errors count only while the network stage runs; later errors are ignored here.
        if (!isCurrentStage(networkCheck)) return;

        // Passes false here, where onRtccStatus passes true after a successful connection.
        NetworkCheck.collect(getApplicationContext(), rtcc, false, networkCheck);

        // DISCONNECTED ends the whole audit. Any other error finishes the network stage and aborts
        // the call stage, so advance() goes straight to the report.
        if (error == Rtcc.Error.DISCONNECTED) {
            abortStage(networkCheck);
            abort();
        } else {
            completeStage(networkCheck);
            abortStage(session.callStage);
            advance();
        }
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onRtccStatus(Rtcc.Status status) {
        // Only CONNECTED matters, and only while the network stage is current; completing it lets
        // advance() start the call stage.
        if (status == Rtcc.Status.CONNECTED) {
            final NetworkCheck networkCheck = session.networkCheck;
            if (!isCurrentStage(networkCheck)) return;

            NetworkCheck.collect(getApplicationContext(), rtcc, true, networkCheck);

            completeStage(networkCheck);
            advance();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startSession();

        // The system does not recreate the service if its process is killed mid-audit.
        return START_NOT_STICKY;
    }

    private void startSession() {
        // Repeated start commands keep the running session.
        if (session != null) return;
        currentSession = session = new AuditSession();
        rtcc.bus().post(new AuditEvent.Started(session));
        advance();
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, AuditService.class));
    }

    public static void clearCurrentSession() {
        currentSession = null;
    }

    private static QualityOfService.Status toQualityStatusValue(AuditSession.MetricStatus status) {
        // null and UNDEFINED both map to null.
        if (status == null) return null;
        switch (status) {
            case UNDEFINED:
                return null;
            case SUCCESS:
                return QualityOfService.Status.SUCCESS;
            case WARNING:
                return QualityOfService.Status.WARNING;
            case FAILURE:
                return QualityOfService.Status.FAILURE;
            default:
                return null;
        }
    }


    /**
     * Clears currentStage before changing the stage, so isCurrentStage is false for any later
     * callback of this stage, then posts a Step event.
     */
    final void completeStage(AuditStage stage) {
        session.currentStage = null;
        stage.complete();
        rtcc.bus().post(new AuditEvent.Step(session, stage));
    }

    public static AuditSession getCurrentSession() {
        return currentSession;
    }

    /**
     * Same order as completeStage, but the stage is marked aborted.
     */
    final void abortStage(AuditStage stage) {
        session.currentStage = null;
        stage.abort();
        rtcc.bus().post(new AuditEvent.Step(session, stage));
    }

    public static boolean isIdle() {
        // True only when no service instance exists and there is no connection.
        return instance == null && Rtcc.instance().status() == Rtcc.Status.IDLE;
    }

    /**
     * Sets currentStage before the stage begins and the Step is posted, so callbacks and
     * subscribers see the stage as current.
     */
    private void beginStage(AuditStage stage) {
        session.currentStage = stage;
        stage.begin();
        rtcc.bus().post(new AuditEvent.Step(session, stage));
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, AuditService.class);
        // From Android 8 a foreground service must be started with startForegroundService;
        // onCreate then calls startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
        else context.startService(intent);
    }

    boolean isCurrentStage(AuditStage stage) {
        // All three must hold: the session is active, the stage is the one being run, and the
        // stage itself is active.
        return session.is(AuditSession.StageState.ACTIVE)
                && session.currentStage == stage
                && stage.is(AuditSession.StageState.ACTIVE);
    }

    /**
     * Sampling loop on the main thread: records one quality sample about every 500 ms while the
     * call is ACTIVE.
     */
    private void monitorCall(final CallStage stage) {
        if (!isCurrentStage(stage)) return;

        Call call = rtcc.call().getCall();
        // A missing or inactive call stops the loop without completing the stage; the ENDED event
        // or the timeout then handles the stage.
        if (call == null || call.getStatus() != Call.CallStatus.ACTIVE) {
            return;
        }

        Call.QualityIndicator indicator;
        // Without a connection, a zero sample is recorded instead of reading the call's indicator.
        if (rtcc.status() == Rtcc.Status.CONNECTED) {
            indicator = call.getQualityIndicator();
        } else {
            indicator = Call.QualityIndicator.create(0, 0);
        }
        if (indicator != null) {
            stage.record(indicator);
            // Step.Call carries the raw local and remote values so subscribers can show each
            // sample.
            rtcc.bus().post(new AuditEvent.Step.Call(session, stage, indicator.local, indicator.remote));
        }

        // Sample every 500 ms until the stage is done or the call lasted two minutes
        boolean endOfTest = (stage.isDone() || call.getDuration() > TimeUnit.MINUTES.toMillis(2));
        // The stage is completed and advance() starts the report before hangup2, so the ENDED
        // event that follows finds the stage no longer current.
        if (endOfTest) {
            completeStage(stage);
            advance();
            call.hangup2();
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    monitorCall(stage);
                }
            }, 500);
        }
    }

    private static class CallStageTimeout implements Runnable {

        /**
         * A weak reference, so a pending 60 s message does not keep a destroyed service reachable.
         */
        private final WeakReference<AuditService> serviceRef;
        private final CallStage stage;

        CallStageTimeout(AuditService service, CallStage stage) {
            serviceRef = new WeakReference<>(service);
            this.stage = stage;
        }

        @Override
        public void run() {
            AuditService service = serviceRef.get();
            if (service == null) return;
            // Acts only if the call stage is still running; after completion or abort the timeout
            // does nothing.
            if (service.isCurrentStage(stage)) {
                service.abortStage(stage);
                service.advance();
            }
        }

    }
}
