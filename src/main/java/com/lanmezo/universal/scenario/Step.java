/*
 * Base class for one unit of a Scenario. Its state moves IDLE, then ACTIVE, then SUCCESS or
 * FAILURE, once each. attach stores the scenario, calls onAttach, sets ACTIVE and calls onRun. A
 * subclass ends itself with succeed, failWith or failWithMessage, all of which go through finish:
 * set the end state, call onUnbind, and queue any follow-up steps on the scenario. Each state
 * change is posted as a StateEvent, which makes ScenarioService refresh its notification, and
 * bindService delivers the service to onServiceBound either at once or after binding completes.
 */
package com.lanmezo.universal.scenario;

import android.widget.Toast;

import com.lanmezo.universal.ReportStrings;
import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.call.CallSession;
import com.lanmezo.universal.ui.UniversalLoadingActivity;
import com.lanmezo.universal.util.ActivityUtils;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.camera.LeveledLogger;

public abstract class Step {

    private static final LeveledLogger log = LeveledLogger.getLogger("Step");
    /**
     * Built once per instance from the class name and identity hash, and used only in log lines.
     */
    private final String tag = getClass().getName() + "@" + Integer.toHexString(hashCode());
    private Scenario scenario;
    private StepState state = StepState.IDLE;
    private void setState(StepState state) {
        log.debug("state(%s, %s)", tag, state);
        this.state = state;
        Rtcc.instance().bus().post(new StateEvent(state));
    }

    protected abstract void onAttach(Scenario scenario);

    protected abstract void onUnbind();

    protected abstract void onRun();

    public void onServiceBound(ScenarioService service) {
    }

    public void onServiceDisconnected() {
    }

    public boolean hasState(StepState expected) {
        return state == expected;
    }

    /**
     * Only an ACTIVE step reacts; the default cancel unbinds if needed and finishes as a failure
     * with no follow-up steps.
     */
    void interrupt() {
        if (!hasState(StepState.ACTIVE)) {
            return;
        }
        log.debug("interrupt(%s)", tag);
        cancel();
    }

    void resume() {
        if (!hasState(StepState.ACTIVE)) {
            return;
        }
        log.debug("resume(%s)", tag);
        showLoadingScreen();
    }

    /**
     * If the scenario is already bound, onServiceBound runs synchronously here. Otherwise the
     * scenario binds, and onServiceConnected calls onServiceBound later, but only if this step is
     * still its ACTIVE head.
     */
    protected final void bindService() {
        log.debug("bindService(%s)", tag);
        if (scenario == null) {
            // Doesn't look like this is attached anymore...
            return;
        }
        final ScenarioService service = scenario.service;
        if (service != null) {
            onServiceBound(service);
            return;
        }
        scenario.bind();
    }

    /**
     * Overridable; the default path sets FAILURE, which lets the queue advance to the next step.
     */
    protected void cancel() {
        if (isBound()) {
            unbindService();
        }
        finish(false);
    }

    protected final boolean isBound() {
        return scenario != null && scenario.service != null;
    }

    /**
     * On false the network error toast has already been shown, so callers only need to stop.
     */
    protected boolean checkNetwork() {
        if (ActivityUtils.isNetworkAvailable(UniversalSdk.getContext())) {
            return true;
        }
        showError(Rtcc.Error.NETWORK_ERROR);
        return false;
    }

    protected void showLoadingScreen() {
        UniversalLoadingActivity.start(UniversalSdk.getContext());
    }

    public StepState getState() {
        return state;
    }

    /**
     * When the service never connected, onServiceDisconnected is called directly so a step still
     * waiting on bindService learns it will not get one.
     */
    protected final void unbindService() {
        log.debug("unbindService(%s)", tag);
        if (scenario == null) {
            // Doesn't look like this is attached anymore... Already unbound ?
            return;
        }
        // May be waiting for service via #bindService()
        if (scenario.service == null) {
            onServiceDisconnected();
        } else {
            scenario.unbind();
        }
    }

    /**
     * Update notification, if present
     */
    protected final void notifyService() {
        if (scenario != null && scenario.service != null) {
            scenario.service.updateNotification();
        }
    }

    /**
     * Runs only once, from IDLE. The state becomes ACTIVE before onRun, so a step that finishes
     * inside onRun passes the ACTIVE check in finish.
     */
    void attach(Scenario scenario) {

        if (state != StepState.IDLE) {
            {
                return;
            }
        }
        this.scenario = scenario;
        log.debug("onBind(%s)", tag);
        onAttach(scenario);
        setState(StepState.ACTIVE);
        log.debug("run(%s)", tag);
        onRun();
    }

    /**
     * @see #finish(boolean, Step...)
     */
    protected final void succeed(Step... nextSteps) {
        log.debug("success(%s)", tag);
        finish(true, nextSteps);
    }

    /**
     * @see #finish(boolean, Step...)
     */
    protected final void failWithMessage(String message) {
        log.error(message);

        log.error("failure(%s)", tag);
        finish(false);
    }

    /**
     * @see #finish(boolean, Step...)
     */
    protected final void failWith(Step... nextSteps) {
        log.error("failure(%s)", tag);
        finish(false, nextSteps);
    }

    /**
     * Ignored unless ACTIVE, so a second finish, or one before attach, does nothing. Follow-up
     * steps go to the tail of the queue behind any already queued, and the scenario's advance runs
     * later on the main thread.
     */
    private void finish(boolean success, Step... nextSteps) {
        if (state != StepState.ACTIVE) {
            {
                return;
            }
        }
        setState(success ? StepState.SUCCESS : StepState.FAILURE);
        log.debug("onUnbind(%s)", tag);
        onUnbind();
        if (scenario != null) {
            scenario.enqueueSteps(nextSteps);
        }

    }

    /**
     * Only these three errors show a toast; any other error is ignored.
     */
    protected void showError(Rtcc.Error error) {

        switch (error) {
            case NETWORK_LOST: {
                ActivityUtils.showToast(UniversalSdk.getContext(), Toast.LENGTH_LONG, ReportStrings.universal_connection_error_unavailable);
                break;
            }
            case BAD_CREDENTIALS: {
                ActivityUtils.showToast(UniversalSdk.getContext(), Toast.LENGTH_LONG, ReportStrings.universal_connection_error_authentication, 0);
                break;
            }
            case NETWORK_ERROR: {
                ActivityUtils.showToast(UniversalSdk.getContext(), Toast.LENGTH_LONG, ReportStrings.universal_connection_error_network, 0);
                break;
            }
        }
    }

    public enum StepState {

        IDLE,
        ACTIVE,
        SUCCESS,
        FAILURE

    }

    public interface StepInfoProvider {

        CallSession getInfo();

    }

    /**
     * Carries no state; listeners that need it must read getState from the step.
     */
    public final class StateEvent {

        private StateEvent(StepState state) {

        }

    }

}
