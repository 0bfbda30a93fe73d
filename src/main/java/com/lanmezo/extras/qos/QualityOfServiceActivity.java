/*
 * Shows a stepper screen that starts a device, network and call quality audit and redraws its five
 * stages as audit and call events arrive on the Rtcc bus. onCreate registers on the bus, reads the
 * audit service's current session, binds views and draws every step. The start button, the refresh
 * menu item and an optional auto-start extra all go through beginQualityCheck, which first
 * requires camera and microphone permissions and an idle service. A Started event redraws all
 * steps, each Step event redraws one, and Finished or Aborted clears the keep-screen-on flag.
 * onStop stops the service unless the configuration is changing, and onDestroy clears the session
 * only when finishing, so a rotated activity resumes the same session.
 */
package com.lanmezo.extras.qos;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.transition.TransitionManager;

import com.lanmezo.universal.quality.QualityOfService;
import com.lanmezo.universal.ui.IndeterminateDrawable;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;
import net.midanex.sdk.ParticipantConsumer;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.camera.ScaleMode;
import net.midanex.sdk.event.call.ParticipantsEvent;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.eventbus.Subscribe;
import net.midanex.sdk.internal.view.VideoConsumerView;
import net.midanex.sdk.internal.view.VideoProducerCameraView;

/**
 * Runs a quality check through AuditService and draws its five steps: hardware, camera, network,
 * call and results. auditSession holds the current session. Null means no check has started, and
 * every step is then drawn as pending.
 */
public class QualityOfServiceActivity extends AppCompatActivity {

    /**
     * Request code for the runtime permission dialog, matched in onRequestPermissionsResult;
     * SETTINGS_REQ_CODE is matched in onActivityResult when the app settings screen returns.
     */
    private static final int PERM_REQ_CODE = 1;
    private static final int SETTINGS_REQ_CODE = 2;
    /**
     * Both camera and microphone must be granted before beginQualityCheck starts the service; the
     * array is checked and requested as a whole, never one entry at a time.
     */
    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO};
    /**
     * Allows one repeat permission request after a denial that the system still wants explained.
     * Once cleared, later denials go straight to app settings. Nothing in this class sets it back
     * to true, so it holds for the life of the activity instance.
     */
    private boolean canShowRationale = true;

    /**
     * Status colours are read from resources in initSpinnersAndColors and used by statusColor,
     * updateStepAvatar and the results subtitle; they hold 0 until that method has run.
     */
    private @ColorInt int successColor;
    private @ColorInt int warningColor;
    private @ColorInt int failureColor;
    private @ColorInt int pendingColor;
    private @ColorInt int activeColor;

    /**
     * Replaced by onStartedEvent and onAuditStepEvent, restored from AuditService in onCreate, and
     * read by refreshSteps, the menu methods and updateStepperVisibility.
     */
    private AuditSession auditSession;

    /**
     * rootStepper is the scrolling container and the transition root for setVisibilityIfChanged;
     * stepperParent, the parent of rootStart, is the root for the start panel's fade-out.
     */
    private ScrollView rootStepper;
    private ViewGroup stepperParent;
    private ViewGroup rootStart;

    private ImageView hardwareAvatar;
    private TextView hardwareTitle;
    private View hardwareResults;
    private TextView hardwareCpu;
    private TextView hardwareRam;
    private TextView hardwareBattery;

    private ImageView cameraAvatar;
    private TextView cameraTitle;
    private View cameraResults;
    private TextView cameraFlash;
    private TextView cameraZoom;
    private TextView cameraAutofocus;
    private TextView cameraUsb;

    private ImageView networkAvatar;
    private TextView networkTitle;
    private View networkResults;
    private TextView networkType;
    private TextView networkPlatform;
    private TextView networkLatency;

    private ImageView callAvatar;
    private TextView callTitle;
    private View callActive;
    private View callResults;
    private TextView callEta;
    private TextView callIndicatorOut;
    private TextView callIndicatorIn;
    private VideoProducerCameraView producerView;
    private VideoConsumerView consumerView;

    private ImageView resultsAvatar;
    private TextView resultsTitle;
    private TextView resultsSubtitle;
    private View resultsResults;

    /**
     * Both spinners are started once and then reused. spinnerSmall is the image of any avatar in
     * the ACTIVE state, so several active steps would share one drawable; spinnerLarge is the
     * video view's background while the call step is pending.
     */
    private IndeterminateDrawable spinnerSmall;
    private IndeterminateDrawable spinnerLarge;

    private Rtcc rtcc;

    /**
     * Must run before any update method draws a colour. It needs only the activity context, which
     * is why onCreate can call it before setContentView.
     */
    private void initSpinnersAndColors() {
        successColor = ContextCompat.getColor(this, R.color.universal_extras_qos_status_success);
        warningColor = ContextCompat.getColor(this, R.color.universal_extras_qos_status_warning);
        failureColor = ContextCompat.getColor(this, R.color.universal_extras_qos_status_failure);
        pendingColor = ContextCompat.getColor(this, R.color.universal_extras_qos_status_pending);
        activeColor  = ContextCompat.getColor(this, R.color.universal_extras_qos_status_active);

        {
            // Small spinner: 2dp stroke and 4dp padding so it fits inside a step avatar.
            IndeterminateDrawable.Builder builder = new IndeterminateDrawable.Builder(this);
            builder.setColor(Color.WHITE);
            builder.setStrokeWidthDp(2);
            builder.setPaddingDp(4);
            spinnerSmall = builder.build();
            spinnerSmall.start();
        }

        {
            // Large spinner: 4dp stroke and 64dp padding so it sits well inside the video view.
            IndeterminateDrawable.Builder builder = new IndeterminateDrawable.Builder(this);
            builder.setColor(Color.WHITE);
            builder.setStrokeWidthDp(4);
            builder.setPaddingDp(64);
            spinnerLarge = builder.build();
            spinnerLarge.start();
        }
    }

    /**
     * Caches every view the update methods touch, so it must run after setContentView and before
     * refreshSteps. It ends with attachCallVideo, which reads rtcc, so rtcc must already be set.
     */
    private void bindViews() {
        rootStart = findViewById(R.id.root_start);
        rootStepper = findViewById(R.id.root_stepper);
        rootStepper.setSmoothScrollingEnabled(true);
        // The start panel's parent, not rootStepper, is what animates when the panel is hidden.
        stepperParent = (ViewGroup) rootStart.getParent();

        hardwareAvatar = findViewById(R.id.universal_extras_quality_hardware_avatar);
        hardwareTitle = findViewById(R.id.universal_extras_quality_hardware_title);
        hardwareResults = findViewById(R.id.universal_extras_quality_hardware_results);
        hardwareCpu = findViewById(R.id.universal_extras_quality_hardware_cpu);
        hardwareRam = findViewById(R.id.universal_extras_quality_hardware_ram);
        hardwareBattery = findViewById(R.id.universal_extras_quality_hardware_battery);

        cameraAvatar = findViewById(R.id.universal_extras_quality_camera_avatar);
        cameraTitle = findViewById(R.id.universal_extras_quality_camera_title);
        cameraResults = findViewById(R.id.universal_extras_quality_camera_results);
        cameraFlash = findViewById(R.id.universal_extras_quality_camera_flash);
        cameraZoom = findViewById(R.id.universal_extras_quality_camera_zoom);
        cameraAutofocus = findViewById(R.id.universal_extras_quality_camera_autofocus);
        cameraUsb = findViewById(R.id.universal_extras_quality_camera_usb);

        networkAvatar = findViewById(R.id.universal_extras_quality_network_avatar);
        networkTitle = findViewById(R.id.universal_extras_quality_network_title);
        networkResults = findViewById(R.id.universal_extras_quality_network_results);
        networkType = findViewById(R.id.universal_extras_quality_network_type);
        networkPlatform = findViewById(R.id.universal_extras_quality_network_platform);
        networkLatency = findViewById(R.id.universal_extras_quality_network_latency);

        callAvatar = findViewById(R.id.universal_extras_quality_call_avatar);
        callTitle = findViewById(R.id.universal_extras_quality_call_title);
        callActive = findViewById(R.id.universal_extras_quality_call_active);
        callResults = findViewById(R.id.universal_extras_quality_call_results);
        callEta = findViewById(R.id.universal_extras_quality_call_eta);

        resultsAvatar = findViewById(R.id.universal_extras_quality_results_avatar);
        resultsTitle = findViewById(R.id.universal_extras_quality_results_title);
        resultsSubtitle = findViewById(R.id.universal_extras_quality_results_subtitle);
        resultsResults = findViewById(R.id.universal_extras_quality_results_results);

        findViewById(R.id.start_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true marks a user action, so missing permissions lead to a request instead of
                // being ignored.
                beginQualityCheck(true);
            }
        });

        producerView = findViewById(R.id.video_producer);
        consumerView = findViewById(R.id.video_consumer);
        // CROP fills the consumer view, cutting off the edges of remote video whose aspect ratio
        // differs.
        consumerView.setScaleType(ScaleMode.CROP);
        callIndicatorOut = findViewById(R.id.call_indicator_out);
        callIndicatorIn = findViewById(R.id.call_indicator_in);
        // Picks up a call that is already active when the activity is recreated, for example after
        // a rotation.
        attachCallVideo();
    }

    /**
     * Null or empty text does nothing. From Android N the chooser that offers both sending and
     * opening the text is tried; earlier versions get only the plain text share.
     */
    private void shareText(final String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            startShareChooser(text);
        } else {
            startSimpleShare(text);
        }
    }

    /**
     * Stops at the first permission not granted; an empty array counts as all granted.
     */
    private static boolean hasAllPermissions(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private static void requestAllPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Opens this app's system details page so the user can grant permissions by hand; the return
     * arrives in onActivityResult with the given request code.
     */
    private static void openAppSettings(Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivityForResult(intent, requestCode);
    }

    private static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Recolours the text and every compound drawable to one colour. Each drawable is mutated first
     * so the tint does not leak to other views sharing the same drawable resource; empty slots
     * stay null.
     */
    private static void setTextColorWithIcons(TextView textView, @ColorInt final int color) {
        textView.setTextColor(color);
        final Drawable[] drawables = textView.getCompoundDrawables();
        for (int i = 0; i < drawables.length; i ++) {
            Drawable drawable = drawables[i];
            if (drawable != null) {
                drawable = DrawableCompat.wrap(drawable.mutate());
                DrawableCompat.setTint(drawable, color);
                DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
                drawables[i] = drawable;
            }
        }
        // Tinting may return a different wrapper object, so all four slots are set again. Callers
        // must install a new icon before calling this, or the new icon stays untinted (the battery
        // icon in updateHardwareStep is set before its tint for this reason).
        textView.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    /**
     * Builds a plain-text ACTION_SEND carrying the text as EXTRA_TEXT.
     */
    private static Intent createShareIntent(final String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        return intent;
    }

    /**
     * Treats the shared text as a URI, so with a report URL the chooser can also offer an app that
     * views it.
     */
    private static Intent createViewUrlIntent(final String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @TargetApi(Build.VERSION_CODES.N)
    private void startShareChooser(final String text) {
        // The chooser wraps an empty intent, so its targets come from the two initial intents. If
        // nothing resolves, the plain text share is tried instead.
        final Intent chooser = Intent.createChooser(new Intent(), null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { createShareIntent(text), createViewUrlIntent(text) });
        if (chooser.resolveActivity(getPackageManager()) != null) {
            startActivity(chooser);
        } else {
            startSimpleShare(text);
        }
    }

    /**
     * Runs when the call ends: frees the binding of the participant shown in consumerView and
     * resets the local video producer. With no current call there is nothing to release and it
     * returns at once.
     */
    private void detachRemoteVideo() {
        final Call call = rtcc.call().getCall();
        if (call == null) {
            return;
        }
        final Participant participant = consumerView.participant();
        if (participant != null) {
            participant.releaseVideoConsumer();
        }
        call.getAudioControl().resetProducer();
    }

    /**
     * Redraws all five steps from auditSession; with no session each update method gets null and
     * draws its step as pending. The menu is rebuilt afterwards because share and refresh depend
     * on the session state.
     */
    private void refreshSteps() {
        updateHardwareStep(auditSession != null ? auditSession.hardwareCheck : null);
        updateCameraStep(auditSession != null ? auditSession.cameraCheck : null);
        updateNetworkStep(auditSession != null ? auditSession.networkCheck : null);
        updateCallStep(auditSession != null ? auditSession.callStage : null);
        updateResultsStep(auditSession != null ? auditSession.overallCheck : null);
        supportInvalidateOptionsMenu();
    }

    /**
     * Binds remote video to consumerView and local video to producerView, but only while the call
     * is ACTIVE. A conference uses the first participant from the quality monitor, a one-to-one
     * call its single participant; with no participant found, only the local producer is set.
     */
    private void attachCallVideo() {
        final Call call = rtcc.call().getCall();
        if (call != null && call.getStatus() == Call.CallStatus.ACTIVE) {
            Participant participant = null;
            if (call.isConference()) {
                Participant[] participants = call.getQualityMonitor().getParticipants();
                if (participants.length > 0) {
                    participant = participants[0];
                }
            } else {
                participant = call.getParticipant();
            }
            if (participant != null) {
                final ParticipantConsumer consumer = participant.getVideoConsumer();
                // Rebinding only when the consumer differs keeps repeated ACTIVE and participant
                // events from re-attaching the view and scrolling again.
                if (consumer != consumerView) {
                    participant.setVideoConsumer(consumerView);
                    // Scroll to the bottom after a short delay
                    rootStepper.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rootStepper.fullScroll(View.FOCUS_DOWN);
                        }
                    }, TimeUnit.SECONDS.toMillis(1L));
                }
            }
            // The local producer is set on every pass through an active call, even when no remote
            // participant was found.
            call.getAudioControl().setVideoProducer(producerView);
        }
    }

    @Subscribe
    public void onAbortedEvent(final AuditEvent.Aborted event) {
        // An aborted audit no longer needs the screen kept on; the menu rebuild lets refresh
        // appear for the aborted session.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the return from the app settings screen is handled. beginQualityCheck(false) starts
        // the check if the user granted everything there and otherwise does nothing, so the
        // settings screen is not reopened in a loop.
        switch (requestCode) {
            case SETTINGS_REQ_CODE:
                beginQualityCheck(false);
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onAuditStepEvent(final AuditEvent.Step event) {
        // Stores the event's session and redraws only the step whose stage type matches; a stage
        // of any other type only rebuilds the menu. refreshSteps is the full redraw.
        auditSession = event.getSession();
        AuditStage stage = event.getStage();
        if (stage instanceof DeviceCheck) {
            updateHardwareStep((DeviceCheck)stage);
        } else if (stage instanceof CameraCheck) {
            updateCameraStep((CameraCheck)stage);
        } else if (stage instanceof NetworkCheck) {
            updateNetworkStep((NetworkCheck)stage);
        } else if (stage instanceof CallStage) {
            updateCallStep((CallStage)stage);
        } else if (stage instanceof OverallCheck) {
            updateResultsStep((OverallCheck)stage);
        }
        supportInvalidateOptionsMenu();
    }

    @Subscribe
    public void onCallIndicatorEvent(final AuditEvent.Step.Call event) {
        // Live call feedback: colours the outgoing and incoming indicators from the local and
        // remote statuses, shows the ETA text and reveals the call views without waiting for a
        // step event.
        setTextColorWithIcons(callIndicatorOut, statusColor(event.getLocalStatus()));
        setTextColorWithIcons(callIndicatorIn, statusColor(event.getRemoteStatus()));
        callEta.setText(getString(R.string.universal_extras_qos_stepper_call_eta, event.getCallStage().getEta()));
        callEta.setVisibility(View.VISIBLE);
        if (callActive.getVisibility() != View.VISIBLE) {
            setVisibilityIfChanged(callActive, View.VISIBLE);
        }
        if (callResults.getVisibility() != View.VISIBLE) {
            setVisibilityIfChanged(callResults, View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Setup order matters: colours and spinners, layout, Rtcc with bus registration, then the
        // stored session, views and first draw. Reading AuditService's current session here is how
        // a recreated activity keeps showing a running or finished check.
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();

        initSpinnersAndColors();

        setContentView(R.layout.universal_extras_qos_activity);
        Rtcc.init(this);
        rtcc = Rtcc.instance();
        rtcc.bus().register(this);

        auditSession = AuditService.getCurrentSession();

        bindViews();
        updateStepperVisibility();
        refreshSteps();

        // Auto-start needs all of these: no session, a fresh creation rather than a restore, no
        // relaunch from recents, and an AUTO_START extra set to true. A missing extra counts as
        // false.
        if (auditSession == null) {
            boolean wasLaunchedFromHistory = (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
            if (savedInstanceState == null && !wasLaunchedFromHistory) {
                Bundle extras = intent.getExtras();
                if (extras != null && extras.containsKey("com.lanmezo.extras.quality.AUTO_START") && extras.getBoolean("com.lanmezo.extras.quality.AUTO_START")) {
                    beginQualityCheck(true);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.universal_extras_qos_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The bus is unregistered on every destroy so events stop reaching this instance. The
        // stored session is cleared only when the activity is really finishing; a configuration
        // change keeps it for the next instance's onCreate.
        super.onDestroy();

        Log.d("QOS", "onDestroy() called, isFinishing:"+isFinishing());

        rtcc.bus().unregister(this);

        if (isFinishing()) {
            AuditService.clearCurrentSession();
        }
    }

    @Subscribe
    public void onFinishedEvent(final AuditEvent.Finished event) {
        // Mirrors onAbortedEvent: clears the keep-screen-on flag set by beginQualityCheck and
        // rebuilds the menu so share and refresh can appear.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Extras of a later intent are not read here, so AUTO_START only takes effect when the
        // activity is created.
        super.onNewIntent(intent);

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Share sends the overall report URL through shareText. Refresh goes through
        // beginQualityCheck as a user action, so it still needs permissions and an idle service.
        final int id = item.getItemId();
        if (id == R.id.menu_item_share) {
            shareText(auditSession != null ? auditSession.overallCheck.reportUrl : null);
            return true;
        } else if (id == R.id.menu_item_refresh) {
            beginQualityCheck(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe
    public void onParticipantsEvent(final ParticipantsEvent event) {
        // A new participant list may mean remote video is now available; an empty list is ignored.
        if (event.getParticipants().length > 0) {
            attachCallVideo();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Refresh shows only after a done or aborted session and share only after a done one; each
        // is also gated by a boolean resource that can turn the action off.
        boolean isDone    = auditSession != null && auditSession.is(AuditSession.StageState.DONE);
        boolean isAborted = auditSession != null && auditSession.is(AuditSession.StageState.ABORTED);

        Resources r = getResources();
        boolean showRestartAction = r.getBoolean(R.bool.universal_extras_qos_menu_restart);
        boolean showShareAction = r.getBoolean(R.bool.universal_extras_qos_menu_share);

        menu.findItem(R.id.menu_item_refresh).setVisible(showRestartAction && (isDone||isAborted));
        // isDone being true implies auditSession is non-null, so the short-circuit makes the
        // overallCheck dereference safe. Share also needs a finished overall stage and a non-empty
        // report URL.
        menu.findItem(R.id.menu_item_share).setVisible(showShareAction && isDone && auditSession.overallCheck.is(AuditSession.StageState.DONE) && !TextUtils.isEmpty(auditSession.overallCheck.reportUrl));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The first listed permission still missing decides the next step: ask once more if the
        // system wants a rationale and canShowRationale is still true, otherwise send the user to
        // app settings. The return skips starting the check; only when every listed permission is
        // granted does beginQualityCheck(false) run.
        switch (requestCode) {
            case PERM_REQ_CODE:
                for (String permission : permissions) {
                    if (!hasPermission(this, permission)) {
                        if (canShowRationale && ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                            canShowRationale = false;
                            requestAllPermissions(this, REQUIRED_PERMISSIONS, PERM_REQ_CODE);
                        } else {
                            openAppSettings(this, SETTINGS_REQ_CODE);
                        }
                        return;
                    }
                }
                beginQualityCheck(false);
                break;
            default:
                break;
        }
    }


    @Subscribe
    public void onRtccStatus(final Rtcc.Status event) {
        // When the network drops while remote video is running, a placeholder frame is pushed to
        // consumerView in place of the last remote frame; every other status is ignored.
        switch (event) {
            case NETWORK_LOST:
                if (consumerView.isStarted()) {
                    consumerView.onFrame(PlaceholderFrame.create());
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("QoS", "onStart() called");
    }

    @Subscribe
    public void onStartedEvent(final AuditEvent.Started event) {
        // A new audit replaces the session and every step is redrawn, which also clears results
        // left from an earlier run.
        auditSession = event.getSession();
        refreshSteps();
        supportInvalidateOptionsMenu();
    }

    @Subscribe
    public void onStatusEvent(final StatusEvent event) {
        // Call status drives video binding: ACTIVE attaches, ENDED detaches, and other statuses
        // are ignored.
        switch (event.getStatus()) {
            case ACTIVE:
                attachCallVideo();
                break;
            case ENDED:
                detachRemoteVideo();
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();


        // Leaving the screen stops the audit service, except during a configuration change such as
        // a rotation, when the recreated activity picks the session back up.
        if (!isChangingConfigurations()) {
            AuditService.stop(this);
        }


    }

    private void updateStepperVisibility() {
        // The start panel shows only while no session exists; beginQualityCheck hides it with a
        // transition when a check begins.
        rootStart.setVisibility(auditSession == null ? View.VISIBLE : View.GONE);
    }

    /**
     * Single entry for starting a check. Missing permissions end it, with a request only when
     * fromUserAction is true, so the automatic paths from onActivityResult and
     * onRequestPermissionsResult never loop into new requests. A busy service also ends it
     * silently. Otherwise the start panel fades out, the screen stays on until a Finished or
     * Aborted event, and the service starts.
     */
    private void beginQualityCheck(final boolean fromUserAction) {
        if (!hasAllPermissions(this, REQUIRED_PERMISSIONS)) {
            if (fromUserAction) {
                requestAllPermissions(this, REQUIRED_PERMISSIONS, PERM_REQ_CODE);
            }
            return;
        }
        if (!AuditService.isIdle()) {
            return;
        }
        if (rootStart.getVisibility() != View.GONE) {
            TransitionManager.beginDelayedTransition(stepperParent);
            rootStart.setVisibility(View.GONE);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AuditService.start(this);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void setBackgroundCompat(View view, Drawable background) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(background);
        } else {
            view.setBackground(background);
        }
    }

    /**
     * Results stay hidden while the stage is pending or active and are filled in when done; an
     * ABORTED state leaves the rows as they were.
     */
    private void updateHardwareStep(final DeviceCheck check) {
        updateStepAvatar(hardwareAvatar, hardwareTitle, check);
        final AuditSession.StageState stepState = check != null ? check.getState() : AuditSession.StageState.PENDING;
        switch (stepState) {
            case PENDING:
            case ACTIVE:
                setVisibilityIfChanged(hardwareResults, View.GONE);
                break;
            case DONE:
                // cpuFrequency is divided by 1,000,000 and shown with one decimal, so 1800000
                // shows 1.8; zero or less shows "?". The default locale is used, so the decimal
                // mark may be a comma.
                hardwareCpu.setText(getString(R.string.universal_extras_qos_stepper_hardware_cpu,
                        check.cpuFrequency <= 0L ? "?" : String.format(Locale.getDefault(), "%.1f", check.cpuFrequency / 1000000f),
                        check.cpuCount));
                setTextColorWithIcons(hardwareCpu, statusColor(check.checkCpu()));
                hardwareRam.setText(formatBytes(check.memoryBytes));
                setTextColorWithIcons(hardwareRam, statusColor(check.checkMemory()));
                {
                    // Each level takes the next lower icon step: 95 gives the 90 icon, 45 the 30
                    // icon and 10 the alert icon. 100 or more is full, and a negative level keeps
                    // the unknown icon.
                    int icon = R.drawable.universal_extras_qos_ic_battery_unknown_black_20dp;
                    final int level = check.batteryLevel;
                    if (level >= 100) {
                        icon = R.drawable.universal_extras_qos_ic_battery_full_black_20dp;
                    } else if (level >= 90) {
                        icon = R.drawable.universal_extras_qos_ic_battery_90_black_20dp;
                    } else if (level >= 80) {
                        icon = R.drawable.universal_extras_qos_ic_battery_80_black_20dp;
                    } else if (level >= 60) {
                        icon = R.drawable.universal_extras_qos_ic_battery_60_black_20dp;
                    } else if (level >= 50) {
                        icon = R.drawable.universal_extras_qos_ic_battery_50_black_20dp;
                    } else if (level >= 30) {
                        icon = R.drawable.universal_extras_qos_ic_battery_30_black_20dp;
                    } else if (level >= 20) {
                        icon = R.drawable.universal_extras_qos_ic_battery_20_black_20dp;
                    } else if (level >= 0) {
                        icon = R.drawable.universal_extras_qos_ic_battery_alert_black_20dp;
                    }
                    hardwareBattery.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
                }
                hardwareBattery.setText(getString(R.string.universal_extras_qos_stepper_hardware_battery, check.batteryLevel));
                setTextColorWithIcons(hardwareBattery, statusColor(check.checkBattery()));
                setVisibilityIfChanged(hardwareResults, View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Scales by powers of 1024: digitGroups is the integer part of the log base 1024, so 1536
     * gives 1 and prints "1.5 KB", while 500 gives 0 and prints "500 B". Zero or negative prints
     * "0" with no unit. The largest long reaches group 6, the last entry in units.
     */
    private static String formatBytes(long value) {
        if( value <= 0 ) return "0";
        final String[] units = new String[] { "", "K", "M", "G", "T", "P", "E" };
        final int digitGroups = (int)( Math.log10(value) / Math.log10(1024) );
        return new DecimalFormat("#,##0.#").format(value / Math.pow(1024, digitGroups)) + " " + units[digitGroups] + "B";
    }

    /**
     * Results stay hidden while pending or active; an ABORTED state leaves the camera rows
     * unchanged.
     */
    private void updateCameraStep(final CameraCheck check) {
        updateStepAvatar(cameraAvatar, cameraTitle, check);
        AuditSession.StageState stepState = check != null ? check.getState() : AuditSession.StageState.PENDING;
        switch (stepState) {
            case PENDING:
            case ACTIVE:
                setVisibilityIfChanged(cameraResults, View.GONE);
                break;
            case DONE:
                final boolean hasCamera = check.hasCamera;
                {
                    // Without a camera the flash, zoom and autofocus rows are hidden; the
                    // autofocus row is set again below to also require hasAutoFocus, which
                    // overrides this for that row.
                    int visibility = hasCamera ? View.VISIBLE : View.GONE;
                    cameraFlash.setVisibility(visibility);
                    cameraZoom.setVisibility(visibility);
                    cameraAutofocus.setVisibility(visibility);
                }
                cameraFlash.setCompoundDrawablesWithIntrinsicBounds(
                        check.hasTorch ? R.drawable.universal_extras_qos_ic_flash_on_black_20dp : R.drawable.universal_extras_qos_ic_flash_off_black_20dp,
                        0, 0, 0);
                setTextColorWithIcons(cameraFlash, statusColor(AuditSession.MetricStatus.SUCCESS));
                // maxZoom is shown with at most one decimal, so 4.0 shows "4" and 1.5 shows "1.5".
                cameraZoom.setText(getString(R.string.universal_extras_qos_stepper_camera_zoom, new DecimalFormat("#.#").format(check.maxZoom)));
                setTextColorWithIcons(cameraZoom, statusColor(AuditSession.MetricStatus.SUCCESS));
                cameraAutofocus.setVisibility(hasCamera && check.hasAutoFocus ? View.VISIBLE : View.GONE);
                setTextColorWithIcons(cameraAutofocus, statusColor(AuditSession.MetricStatus.SUCCESS));
                // The USB row depends only on hasUsbHost, not on hasCamera. Every camera row is
                // coloured as success whatever its value.
                cameraUsb.setVisibility(check.hasUsbHost ? View.VISIBLE : View.GONE);
                setTextColorWithIcons(cameraUsb, statusColor(AuditSession.MetricStatus.SUCCESS));
                setVisibilityIfChanged(cameraResults, View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Used before Android N and as the chooser fallback; if no app accepts plain text, nothing
     * happens.
     */
    private void startSimpleShare(final String text) {
        final Intent chooser = Intent.createChooser(createShareIntent(text), null);
        if (chooser.resolveActivity(getPackageManager()) != null) {
            startActivity(chooser);
        }
    }

    /**
     * Results stay hidden while pending or active; an ABORTED state leaves the network rows
     * unchanged.
     */
    private void updateNetworkStep(final NetworkCheck check) {
        updateStepAvatar(networkAvatar, networkTitle, check);

        AuditSession.StageState stepState = check != null ? check.getState() : AuditSession.StageState.PENDING;
        switch (stepState) {
            case PENDING:
            case ACTIVE:
                setVisibilityIfChanged(networkResults, View.GONE);
                break;
            case DONE:
                final QualityOfService.NetworkType type = check.networkType;
                // A null type gets the cellular-off icon. UNKNOWN gets the cellular icon instead,
                // yet both get a null label from networkTypeLabel.
                if (type == null) {
                    networkType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.universal_extras_qos_ic_signal_cellular_off_black_20dp, 0, 0, 0);
                } else {
                    switch (type) {
                        case MOBILE_2G:
                        case MOBILE_3G:
                        case MOBILE_4G:
                        case UNKNOWN:
                            networkType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.universal_extras_qos_ic_signal_cellular_4_bar_black_20dp, 0, 0, 0);
                            break;
                        case WIFI:
                            networkType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.universal_extras_qos_ic_signal_wifi_4_bar_black_20dp, 0, 0, 0);
                            break;
                    }
                }

                networkType.setText(networkTypeLabel(check.networkType));
                setTextColorWithIcons(networkType, statusColor(check.checkNetwork()));
                networkPlatform.setText(NetworkCheck.formatLocation(check.location));
                setTextColorWithIcons(networkPlatform, statusColor(check.checkLocation()));
                final long value = check.latency;
                // A latency of zero or less clears the text, but the row is still coloured by
                // checkLatency.
                if (value <= 0L) {
                    networkLatency.setText(null);
                } else {
                    networkLatency.setText(getString(R.string.universal_extras_qos_stepper_network_latency, value));
                }
                setTextColorWithIcons(networkLatency, statusColor(check.checkLatency()));
                setVisibilityIfChanged(networkResults, View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Null is replaced by UNKNOWN before the switch because switching on a null enum throws.
     * UNKNOWN and any type without a case fall out to null, which leaves the row's text empty.
     */
    private static String networkTypeLabel(QualityOfService.NetworkType value) {
        switch (value != null ? value : QualityOfService.NetworkType.UNKNOWN) {
            case MOBILE_2G:
                return "2G";
            case MOBILE_3G:
                return "3G";
            case MOBILE_4G:
                return "4G";
            case WIFI:
                return "WiFi";
        }
        return null;
    }

    /**
     * PENDING puts the large spinner behind the video view and hides the call views. DONE removes
     * the spinner and shows the final uplink and downlink colours. ABORTED hides the call views
     * but leaves the background as it was.
     */
    private void updateCallStep(final CallStage check) {
        updateStepAvatar(callAvatar, callTitle, check);

        AuditSession.StageState stepState = check != null ? check.getState() : AuditSession.StageState.PENDING;
        switch (stepState) {
            case PENDING:
                callEta.setVisibility(View.GONE);
                setBackgroundCompat(consumerView, spinnerLarge);
                setVisibilityIfChanged(callActive, View.GONE);
                setVisibilityIfChanged(callResults, View.GONE);
                break;
            case ACTIVE:
                callEta.setVisibility(View.VISIBLE);
                callEta.setText(getString(R.string.universal_extras_qos_stepper_call_eta, check.getEta()));
                // Indicators appear only while a call is really active; before any live result
                // they use the pending colour and the results row stays hidden.
                final Call call = rtcc.call().getCall();
                if (call != null && call.getStatus() == Call.CallStatus.ACTIVE) {
                    if (check.getLiveResult() == null) {
                        setTextColorWithIcons(callIndicatorOut,pendingColor);
                        setTextColorWithIcons(callIndicatorIn, pendingColor);
                        setVisibilityIfChanged(callResults, View.GONE);
                    } else {
                        setTextColorWithIcons(callIndicatorOut, statusColor(check.getLiveOutStatus()));
                        setTextColorWithIcons(callIndicatorIn, statusColor(check.getLiveInStatus()));
                        setVisibilityIfChanged(callResults, View.VISIBLE);
                    }
                    setVisibilityIfChanged(callActive, View.VISIBLE);
                } else {
                    setVisibilityIfChanged(callActive, View.GONE);
                    setVisibilityIfChanged(callResults, View.GONE);
                }
                break;
            case DONE:
                setBackgroundCompat(consumerView, null);
                callEta.setVisibility(View.GONE);
                setTextColorWithIcons(callIndicatorOut, statusColor(check.getUplinkStatus()));
                setTextColorWithIcons(callIndicatorIn,  statusColor(check.getDownlinkStatus()));
                setBackgroundCompat(consumerView, null);
                setVisibilityIfChanged(callResults, View.VISIBLE);
                setVisibilityIfChanged(callActive, View.GONE);
                break;
            case ABORTED:
                callEta.setVisibility(View.GONE);
                setVisibilityIfChanged(callActive, View.GONE);
                setVisibilityIfChanged(callResults, View.GONE);
                break;
        }
    }

    /**
     * DONE picks title, subtitle and subtitle colour from evaluate(), and UNDEFINED falls back to
     * the plain title with no subtitle. ABORTED shows the failure_upload message in the failure
     * colour.
     */
    private void updateResultsStep(final OverallCheck check) {
        updateStepAvatar(resultsAvatar, resultsTitle, check);

        AuditSession.StageState stepState = check != null ? check.getState() : AuditSession.StageState.PENDING;
        switch (stepState) {
            case PENDING:
            case ACTIVE:
                resultsTitle.setText(R.string.universal_extras_qos_stepper_results_title);
                resultsSubtitle.setText(null);
                setVisibilityIfChanged(resultsResults, View.GONE);
                break;
            case DONE:
                switch (check.evaluate()) {
                    case UNDEFINED:
                        resultsTitle.setText(R.string.universal_extras_qos_stepper_results_title);
                        resultsSubtitle.setText(null);
                        break;
                    case SUCCESS:
                        resultsTitle.setText(R.string.universal_extras_qos_stepper_results_title_success);
                        resultsSubtitle.setText(R.string.universal_extras_qos_stepper_results_message_success);
                        resultsSubtitle.setTextColor(successColor);
                        break;
                    case WARNING:
                        resultsTitle.setText(R.string.universal_extras_qos_stepper_results_title_warning);
                        resultsSubtitle.setText(R.string.universal_extras_qos_stepper_results_message_warning);
                        resultsSubtitle.setTextColor(warningColor);
                        break;
                    case FAILURE:
                        resultsTitle.setText(R.string.universal_extras_qos_stepper_results_title_failure);
                        resultsSubtitle.setText(R.string.universal_extras_qos_stepper_results_message_failure);
                        resultsSubtitle.setTextColor(failureColor);
                        break;
                }
                setVisibilityIfChanged(resultsResults, View.VISIBLE);
                break;
            case ABORTED:
                resultsTitle.setText(R.string.universal_extras_qos_stepper_results_title);
                resultsSubtitle.setText(R.string.universal_extras_qos_stepper_results_message_failure_upload);
                resultsSubtitle.setTextColor(failureColor);
                setVisibilityIfChanged(resultsResults, View.VISIBLE);
                break;
        }
    }

    /**
     * Maps a metric status to its colour; UNDEFINED and any other value get the pending colour.
     */
    private @ColorInt int statusColor(final AuditSession.MetricStatus status) {
        switch (status) {
            case SUCCESS: return successColor;
            case WARNING: return warningColor;
            case FAILURE: return failureColor;
            default: return pendingColor;
        }
    }

    /**
     * Starts a transition on rootStepper only when visibility really changes, so repeated updates
     * with the same value cause no animation.
     */
    private void setVisibilityIfChanged(final View view, final int visibility) {
        if (view.getVisibility() == visibility) {
            return;
        }
        TransitionManager.beginDelayedTransition(rootStepper);
        view.setVisibility(visibility);
    }

    /**
     * Sets a step's avatar and title colour from its stage state, with null counting as PENDING.
     * Only an ACTIVE stage gets elevation, so the running step stands out. For DONE, evaluate()
     * picks colour and icon, and warning reuses the done check mark; ABORTED uses the failure
     * look.
     */
    private void updateStepAvatar(final ImageView avatar, final TextView title, final AuditStage check) {
        ViewCompat.setElevation(avatar, (check != null && check.getState() == AuditSession.StageState.ACTIVE) ? getResources().getDimension(R.dimen.universal_extras_qos_avatar_elevation) : 0f);
        AuditSession.StageState state = check != null ? check.getState() : AuditSession.StageState.PENDING;
        switch (state) {
            case PENDING:
                avatar.setBackgroundResource(R.drawable.universal_extras_qos_avatar_pending);
                avatar.setImageDrawable(null);
                title.setTextColor(pendingColor);
                break;
            case ACTIVE:
                avatar.setBackgroundResource(R.drawable.universal_extras_qos_avatar_active);
                avatar.setImageDrawable(spinnerSmall);
                title.setTextColor(activeColor);
                break;
            case DONE: {
                final AuditSession.MetricStatus metricStatus = check != null ? check.evaluate() : AuditSession.MetricStatus.UNDEFINED;
                switch (metricStatus) {
                    case UNDEFINED:
                        avatar.setBackgroundResource(R.drawable.universal_extras_qos_avatar_pending);
                        avatar.setImageDrawable(null);
                        title.setTextColor(pendingColor);
                        break;
                    case SUCCESS:
                        avatar.setBackgroundResource(R.drawable.universal_extras_qos_avatar_success);
                        avatar.setImageResource(R.drawable.universal_extras_qos_ic_done_white_24dp);
                        title.setTextColor(successColor);
                        break;
                    case WARNING:
                        avatar.setBackgroundResource(R.drawable.universal_extras_qos_avatar_warning);
                        avatar.setImageResource(R.drawable.universal_extras_qos_ic_done_white_24dp);
                        title.setTextColor(warningColor);
                        break;
                    case FAILURE:
                        avatar.setBackgroundResource(R.drawable.universal_extras_qos_avatar_failure);
                        avatar.setImageResource(R.drawable.universal_extras_qos_ic_error_outline_white_24dp);
                        title.setTextColor(failureColor);
                        break;
                }
            } break;
            case ABORTED:
                avatar.setBackgroundResource(R.drawable.universal_extras_qos_avatar_failure);
                avatar.setImageResource(R.drawable.universal_extras_qos_ic_error_outline_white_24dp);
                title.setTextColor(failureColor);
                break;
        }
    }

}
