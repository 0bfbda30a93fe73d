/*
 * Shows a loading screen while a call scenario waits. It displays the ACD queue position, an
 * estimated wait or a plain spinner, and raises a consent dialog when asked. Between onStart and
 * onStop it is registered with the SDK event bus, and its @Subscribe methods react to queue, call,
 * scenario and consent events. It finishes itself once the scenario has ended or a call is active.
 * If the user leaves while the scenario is still waiting, onStop interrupts the scenario unless
 * the device is locked.
 */
package com.lanmezo.universal.ui;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;

import com.lanmezo.universal.Ids;
import com.lanmezo.universal.LayoutRes;
import com.lanmezo.universal.ReportStrings;
import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.call.CallSession;
import com.lanmezo.universal.consent.Consent;
import com.lanmezo.universal.consent.ConsentRequestEvent;
import com.lanmezo.universal.event.CallReportEvent;
import com.lanmezo.universal.guest.HttpAcdRequest;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;
import com.lanmezo.universal.scenario.callstep.AcdRequestStep;
import com.lanmezo.universal.util.ActivityUtils;
import com.lanmezo.universal.util.DisplayUtils;
import com.lanmezo.universal.util.UniversalFeature;

import net.midanex.sdk.AcdController;
import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.camera.Checks;
import net.midanex.sdk.event.acd.AcdQueueEvent;
import net.midanex.sdk.event.acd.AcdReadyEvent;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.eventbus.Subscribe;

public class UniversalLoadingActivity extends AppCompatActivity {
    private TextView titleView;
    private TextView messageView;
    private View progressView;
    private AlertDialog alertDialog;
    private KeyguardManager keyguardManager;
    /**
     * This flag is set only by finishLoading. onStop reads it so that a finish started by this
     * class never interrupts the scenario.
     */
    private boolean closing;

    private void dismissDialog() {
        if (this.alertDialog != null) {
            this.alertDialog.dismiss();
            this.alertDialog = null;
        }
    }

    private void finishLoading() {
        this.closing = true;
        this.dismissDialog();
        this.finish();
    }

    private boolean finishIfScenarioDone() {
        // The method returns true and finishes when there is no scenario, when the scenario has
        // ENDED, or when it is IDLE or ACTIVE with an ACTIVE call. For example, an ACTIVE scenario
        // whose call is still ringing keeps the screen open.
        boolean finished = true;

        final Scenario scenario = UniversalSdk.getScenarioManager().getScenario();

        if (scenario != null) {
            switch (scenario.getStatus()) {
                case ENDED:
                    break;
                case IDLE:
                case ACTIVE:
                    final Call call = Rtcc.instance().call().getCall();
                    if ((call == null) || (call.getStatus() != Call.CallStatus.ACTIVE)) {
                        finished = false;
                    }
                    break;
                default:
                    finished = false;
                    break;
            }
        }

        if (finished) {
            this.finishLoading();
        }

        return finished;
    }

    @SuppressLint("InlinedApi")
    private boolean isDeviceLocked() {
        // Older devices have no isKeyguardLocked, so the restricted-input check is used there
        // instead.
        if (Checks.isJellyBeanOrAbove()) {
            return this.keyguardManager.isKeyguardLocked();
        } else {
            return this.keyguardManager.inKeyguardRestrictedInputMode();
        }
    }

    private void refreshAcdState() {
        // A live ACD queue state wins. If there is none, the current step's HTTP request is shown,
        // and otherwise only the spinner.
        final AcdController.RequestState requestState = Rtcc.instance().acd().getState();
        if (requestState != null) {
            this.showAcdQueueStatus(requestState);
        } else {
            final Step currentStep;
            final Scenario scenario = UniversalSdk.getScenarioManager().getScenario();
            if (scenario != null) {
                currentStep = scenario.getCurrentStep();
            } else {
                currentStep = null;
            }
            final HttpAcdRequest request;
            if ((currentStep instanceof AcdRequestStep)
                    && (request = ((AcdRequestStep) currentStep).getRequest()) != null) {
                this.showAcdRequest(request);
            } else {
                this.resetStatusViews();
            }
        }
    }

    /**
     * Leaves only the spinner showing.
     */
    private void resetStatusViews() {
        setVisibilityOf(this.progressView, View.VISIBLE);
        setText(this.titleView, null);
        setVisibilityOf(this.titleView, View.GONE);
        setText(this.messageView, null);
        setVisibilityOf(this.messageView, View.GONE);
    }

    /**
     * Falls back to this activity when the app names no class of its own. SINGLE_TOP reuses an
     * instance already on top, and NEW_TASK lets a non-Activity context start it.
     */
    public static Intent createIntent(Context context) {
        final Class<?> activityClass;
        final Class<?> clazz = ActivityUtils.findActivityClass(context, "com.lanmezo.universal.LoadingActivity");
        if (clazz != null) {
            activityClass = clazz;
        } else {
            activityClass = UniversalLoadingActivity.class;
        }
        final Intent intent = new Intent(context, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void start(Context context) {
        // Does nothing if the feature is off or nothing resolves the intent.
        if (!UniversalFeature.LOADING_ACTIVITY.isEnabled(context)) {
            return;
        }
        final Intent intent = createIntent(context);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            // The fade animation is used only for this class itself. getComponent is non-null
            // because the intent was built with a class.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && intent.getComponent().getClassName().equals(UniversalLoadingActivity.class.getName())){
                final ActivityOptionsCompat options = ActivityOptionsCompat
                        .makeCustomAnimation(context, android.R.anim.fade_in, android.R.anim.fade_out);
                context.startActivity(intent, options.toBundle());
            } else {
                context.startActivity(intent);
            }
        }
    }

    /**
     * A missing resource yields null instead of an exception, and a null text clears the view.
     */
    private CharSequence getTextSafely(int res) {
        try {
            return getText(res);
        } catch (Exception e) {
            return null;
        }
    }

    private void showConsentIfNeeded() {
        final Consent consent;
        final boolean consentSkipped;

        final CallSession session = CallSession.current();
        if (session == null) {
            this.dismissDialog();
            return;
        }

        consent = session.usecase.getGuest().consent;
        consentSkipped = session.config.isConsentSkipped();

        // Shown only when a session exists, its consent is pending and not skipped. In
        // every other case, an open dialog is closed.
        if ((consent != null) && consent.isPending() && !consentSkipped) {
            this.showConsentDialog(consent);
        } else {
            this.dismissDialog();
        }
    }

    @Override
    public void finish() {
        // Several events can finish the activity in turn. The guard calls super.finish() once,
        // while the fade transition is set on every call.
        if (!this.isFinishing()) {
            super.finish();
        }

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Subscribe
    public void onAcdQueueEvent(AcdQueueEvent event) {
        // Queue events redraw the title and message with the new position.
        this.showAcdQueueStatus(event.getRequestState());
    }

    @Subscribe
    public void onAcdReadyEvent(AcdReadyEvent event) {
        this.showAcdQueueStatus(event.getRequestState());
    }

    @Subscribe
    public void onCallReportEvent(CallReportEvent event) {
        this.finishLoading();
    }

    @Subscribe
    public void onCallStatusEvent(StatusEvent event) {
        // Only ENDED and ACTIVE end the loading screen; other statuses are ignored.
        switch (event.getStatus()) {
            case ENDED:
            case ACTIVE:
                this.finishLoading();
                break;
        }
    }

    @Subscribe
    public void onConsentRequestEvent(ConsentRequestEvent event) {
        // Unlike showConsentIfNeeded, this shows the dialog without checking whether consent is
        // pending or skipped.
        this.showConsentDialog(event.getConsent());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UniversalSdk.getLogger().debug("UniversalLoadingActivity.onCreate() Scenario status is " + UniversalSdk.getScenarioManager().getStatus());

        this.setFinishOnTouchOutside(false);

        // finishLoading sets closing, so onStop will not interrupt the scenario for this early
        // exit.
        if (ActivityUtils.shouldFinish(this)) {
            this.finishLoading();
            return;
        }

        // This runs before setContentView, so when the scenario is done the views stay null. That
        // is why the text and visibility helpers check for null.
        if (this.finishIfScenarioDone()) {
            return;
        }

        this.setContentView(LayoutRes.universal_activity_loading);

        this.keyguardManager = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
        this.titleView = this.findViewById(Ids.universal_loading_title);
        this.messageView = this.findViewById(Ids.universal_loading_message);
        this.progressView = this.findViewById(Ids.universal_loading_progress);

        this.refreshAcdState();
    }

    @Subscribe
    public void onExternalAcdRequest(HttpAcdRequest request) {
        this.showAcdRequest(request);
    }

    @Subscribe
    public void onScenarioStatusEvent(Scenario.StatusEvent event) {
        // The result is ignored here; finishing is the only effect needed.
        finishIfScenarioDone();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registration comes first. If the check below finishes the activity, onStop still
        // unregisters.
        UniversalSdk.register(this);

        if (this.finishIfScenarioDone()) {
            return;
        }

        // Events sent while the activity was stopped were missed, so the state is re-read on every
        // start.
        this.refreshAcdState();
        this.showConsentIfNeeded();
    }

    @Override
    protected void onStop() {
        // Unregistering first means no event arrives while the teardown below runs.
        UniversalSdk.unregister(this);

        super.onStop();

        // Only a finish that does not come from finishLoading and is not a configuration change
        // goes on. Backgrounding without finishing returns here.
        if (this.closing || this.isChangingConfigurations() || !this.isFinishing()) {
            return;
        }

        this.dismissDialog();

        final Scenario scenario = UniversalSdk.getScenarioManager().getScenario();
        final Call call = Rtcc.instance().call().getCall();

        // A scenario is interrupted only while it is ACTIVE with no ACTIVE call. A locked device
        // leaves it running so that the user can act after unlocking.
        if ((scenario != null) && (scenario.getStatus() == Scenario.ScenarioStatus.ACTIVE)
                && ((call == null) || (call.getStatus() != Call.CallStatus.ACTIVE))) {

            if (this.isDeviceLocked()) {
                UniversalSdk.getLogger().debug("Keyguard is active, wait for user action");
            } else {
                scenario.interrupt();
            }
        }
    }

    private void showAcdQueueStatus(AcdController.RequestState state) {
        setVisibilityOf(this.progressView, View.VISIBLE);
        // A cancelled request hides the title and message but keeps the spinner.
        final boolean visible = !state.isCancelled();
        setTextResource(this.titleView, ReportStrings.universal_acd_title);
        setVisibilityOf(this.titleView, (visible ? View.VISIBLE : View.GONE));
        setText(this.messageView, visible
                ? (state.isReady()
                    ? this.getTextSafely(ReportStrings.universal_acd_message_ready)
                    : this.getStringSafely(ReportStrings.universal_acd_message_queue, state.getIndex(), state.getLength()))
                : null);
        setVisibilityOf(this.messageView, (visible ? View.VISIBLE : View.GONE));
    }

    private void showAcdRequest(HttpAcdRequest request) {
        setTextResource(this.titleView, ReportStrings.universal_acd_title);
        switch (request.getStatus()) {
            case ATTENDEE_REQUEST:
            case WAITING_TIME:
                setText(this.messageView, this.getStringSafely(
                        ReportStrings.universal_acd_message_estimated_wait_time,
                        DateUtils.formatElapsedTime(request.getEstimatedTime())));
                setVisibilityOf(this.progressView, View.VISIBLE);
                break;
            case SERVICE_CLOSED:
            case SERVICE_UNAVAILABLE:
            case AGENT_UNAVAILABLE:
                // Closed or unavailable service hides the spinner and clears the message.
                setVisibilityOf(this.progressView, View.GONE);
                setText(this.messageView, null);
                break;
            default:
                setText(this.messageView, null);
                setVisibilityOf(this.progressView, View.VISIBLE);
                break;
        }
        // After any status, both the title and message views are made visible, even when the
        // message is empty.
        setVisibilityOf(this.titleView, View.VISIBLE);
        setVisibilityOf(this.messageView, View.VISIBLE);
    }

    private void setTextResource(TextView view, int res) {
        setText(view, this.getTextSafely(res));
    }

    private static void setText(TextView view, CharSequence text) {
        if (view != null) {
            view.setText(text);
        }
    }

    private String getStringSafely(int resId, Object... formatArgs) {
        String value;
        try {
            value = this.getString(resId, formatArgs);
        } catch (Exception e) {
            value = null;
        }
        return value;
    }

    private static void setVisibilityOf(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    private void showConsentDialog(final Consent consent) {
        // Closing any open dialog first keeps at most one consent dialog on screen.
        this.dismissDialog();

        final AlertDialog.Builder builder = new AlertDialog.Builder(UniversalLoadingActivity.this);
        builder.setIcon(DisplayUtils.getIcon(this));
        builder.setTitle(consent.getTitle());
        builder.setMessage(consent.getMessage());
        builder.setPositiveButton(consent.getPositiveButton(), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                consent.accept();
            }
        });
        builder.setNegativeButton(consent.getNegativeButton(), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                consent.refuse();
            }
        });
        builder.setNeutralButton(consent.getTermsLabel(), new DialogInterface.OnClickListener() {
            // Placeholder only: the neutral button's click is replaced after show() so the dialog stays open
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // The dialog cannot be cancelled, so Back does not close it; only its buttons do.
        builder.setCancelable(false);
        this.alertDialog = builder.create();
        this.alertDialog.show();
        // The button exists only after show(). Replacing its click listener stops the neutral
        // button from closing the dialog.
        final Button termsButton = this.alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (termsButton != null) {
            termsButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    final Uri uri;

                    final String siteUrl = consent.getTermsUrl();
                    if (siteUrl != null) {
                        uri = Uri.parse(siteUrl);
                    } else {
                        uri = null;
                    }

                    if (uri != null) {
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // The terms page opens only when some activity can handle the link, and a
                        // null URL does nothing.
                        if (getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() >0) {
                            startActivityForResult(intent, 0);
                        }
                    }
                }
            });
        }
    }
}
