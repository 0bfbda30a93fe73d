/*
 * Runs a queue of Step objects one at a time on the main thread and posts its own IDLE, ACTIVE,
 * ENDED status on the event bus. start moves to ACTIVE, opens the loading screen and posts an
 * advance. advance attaches the head step when it is IDLE, removes it and posts another advance
 * once it has ended, and ends the scenario when the queue is empty. A step hands its follow-up
 * steps back through enqueueSteps when it finishes. The scenario also owns the ScenarioService
 * binding and forwards connect and disconnect events only to a head step that is ACTIVE.
 */
package com.lanmezo.universal.scenario;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.ui.UniversalLoadingActivity;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.camera.LeveledLogger;

public class Scenario {

    private static final LeveledLogger log = LeveledLogger.getLogger("Scenario");
    public static boolean attendeeCall;
    /**
     * Set in onServiceConnected and cleared on disconnect or unbind; Step reads it directly to
     * decide whether it is bound.
     */
    ScenarioService service;
    /**
     * Posting to the main looper means every queue change triggered through enqueueSteps or
     * interrupt runs on the main thread, in posting order.
     */
    private final Executor mainExecutor = new Executor() {

        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }

    };
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            final ScenarioService service = ((ScenarioService.LocalBinder) binder).getService();
            Scenario.this.service = service;
            log.debug("onServiceConnected(%s@%s)", service.getClass().getName(), Integer.toHexString(service.hashCode()));
            // A head step that is not yet ACTIVE is skipped here. It receives the service later,
            // when its own bindService call finds the service already set.
            final Step currentStep = steps.peek();
            if (currentStep != null) {
                if (currentStep.hasState(Step.StepState.ACTIVE)) {
                    currentStep.onServiceBound(service);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            log.debug("onServiceDisconnected()");
            Scenario.this.service = null;
            final Step currentStep = steps.peek();
            if (currentStep != null) {
                if (currentStep.hasState(Step.StepState.ACTIVE)) {
                    currentStep.onServiceDisconnected();
                }
            }
        }

    };
    private ScenarioStatus status = ScenarioStatus.IDLE;
    private final Queue<Step> steps = new LinkedList<Step>();

    private Scenario(Step initialStep) {
        steps.add(initialStep);
    }

    /**
     * An IDLE scenario ends at once, and an ACTIVE one ends when its head step is missing or
     * already done. If the head step is ACTIVE, it is interrupted instead: its cancel reports
     * failure, and the next advance moves on to any step still queued behind it. An ENDED scenario
     * is left as is.
     */
    private void doInterrupt() {
        switch (status) {
            case IDLE:
                setStatus(ScenarioStatus.ENDED);
                break;
            case ACTIVE:
                final Step step = getCurrentStep();
                if (step == null) {
                    setStatus(ScenarioStatus.ENDED);
                    break;
                }
                switch (step.getState()) {
                    case IDLE:
                    case SUCCESS:
                    case FAILURE:
                        setStatus(ScenarioStatus.ENDED);
                        break;
                    case ACTIVE:
                        step.interrupt();
                }
        }
    }

    /**
     * Step.resume only acts on an ACTIVE step, reopening its loading screen.
     */
    public void resume() {
        log.debug("resume()");
        final Step step = getCurrentStep();
        if (step != null) {
            step.resume();
        }
    }

    /**
     * Acts only from IDLE, so calling it again or after the scenario ended does nothing.
     * enqueueSteps with no arguments just posts the advance that attaches the initial step.
     */
    void start() {
        log.debug("start()");
        switch (status) {
            case IDLE:
                setStatus(ScenarioStatus.ACTIVE);
                UniversalLoadingActivity.start(UniversalSdk.getContext());
                enqueueSteps();
                break;
        }
    }

    public ScenarioStatus getStatus() {
        return status;
    }

    public Step getCurrentStep() {
        return steps.peek();
    }

    /**
     * Even when unbound, an ACTIVE head step is told the service is gone, so a step still waiting
     * on bindService can stop waiting.
     */
    void unbind() {
        if (service == null) {
            // This step may be waiting for service
            final Step step = steps.peek();
            if (step != null) {
                if (step.hasState(Step.StepState.ACTIVE)) {
                    step.onServiceDisconnected();
                }
            }
            return;
        } else {
            final Context context = UniversalSdk.getContext();
            context.unbindService(serviceConnection);
            service = null;
        }
    }

    /**
     * Every call is posted, including a repeat of the same status; ScenarioManager drops its
     * reference when it sees ENDED for this scenario.
     */
    private void setStatus(ScenarioStatus status) {
        log.debug("status(%s)", status);
        this.status = status;
        Rtcc.instance().bus().post(new StatusEvent(status));
        if (status == ScenarioStatus.ENDED) {
            if (service != null) {
                log.error("Service is still bound but scenario is now ended... Forgot to call #unbind() ?");
                unbind();
            }
        }
    }

    public static Scenario create(Step entryStep) {
        return new Scenario(entryStep);
    }

    public boolean hasStatus(ScenarioStatus status) {
        return this.status == status;
    }

    /**
     * An empty argument list still posts an advance, which is how a finished step moves the queue
     * forward.
     */
    void enqueueSteps(final Step... steps) {
        mainExecutor.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        advance(steps);
                    }
                }
        );
    }

    /**
     * When already bound, the ACTIVE head step gets the service immediately. Otherwise
     * BIND_AUTO_CREATE creates the service if needed, and the result arrives through
     * onServiceConnected.
     */
    void bind() {
        if (service != null) {
            final Step step = steps.peek();
            if (step != null) {
                if (step.hasState(Step.StepState.ACTIVE)) {
                    step.onServiceBound(service);
                }
            }
            return;
        }
        final Context context = UniversalSdk.getContext();
        final Intent intent = new Intent(context, ScenarioService.class);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Steps are appended even when the scenario is not ACTIVE. Example: with queue [A in SUCCESS,
     * B], A is removed and a new advance is posted, which attaches B. An ACTIVE head step is left
     * alone until it finishes.
     */
    private void advance(Step... additionalSteps) {
        if (additionalSteps != null && additionalSteps.length != 0) {
            steps.addAll(Arrays.asList(additionalSteps));
        }
        if (status != ScenarioStatus.ACTIVE) {
            return;
        }
        Step step = getCurrentStep();
        if (step == null) {
            setStatus(ScenarioStatus.ENDED);
            return;
        }

        switch (step.getState()) {
            case IDLE:
                step.attach(this);
                break;
            case SUCCESS:
            case FAILURE:
                // Remove ended step
                steps.poll();
                // And query for next one
                enqueueSteps();
                break;
        }
    }

    public void interrupt() {
        log.debug("interrupt()");
        mainExecutor.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        doInterrupt();
                    }
                }
        );
    }

    /**
     * Posted by setStatus; carries the status it was created with and the scenario that posted it.
     */
    public final class StatusEvent {

        private final ScenarioStatus status;

        public Scenario getScenario() {
            return Scenario.this;
        }

        public ScenarioStatus getStatus() {
            return status;
        }

        private StatusEvent(ScenarioStatus status) {
            this.status = status;
        }

    }

    public enum ScenarioStatus {

        /**
         * Default status before being started
         */
        IDLE,
        /**
         * Work in progress
         */
        ACTIVE,
        /**
         * Scenario has ended
         */
        ENDED

    }

}
