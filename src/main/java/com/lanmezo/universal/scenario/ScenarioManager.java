/*
 * Holds the single current Scenario for the SDK and runs start, resume, interrupt and end handling
 * under one lock. It registers on the event bus at construction and clears its reference when the
 * scenario it holds posts ENDED, so getStatus then reports IDLE. A new scenario is accepted only
 * if it is IDLE and no other scenario is ACTIVE; a refused start resumes the running scenario
 * instead.
 */
package com.lanmezo.universal.scenario;

import android.content.Context;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.camera.Checks;
import net.midanex.sdk.camera.LeveledLogger;
import net.midanex.sdk.eventbus.Subscribe;

public class ScenarioManager {

    private static final LeveledLogger log = LeveledLogger.getLogger("UniversalScenario");
    private final Object lock = new Object();
    private Scenario scenario;

    public ScenarioManager(Context context) {
        Rtcc.instance().bus().register(this);
    }

    private static String describe(Scenario scenario) {
        if (scenario == null) {
            return null;
        }
        return scenario.getClass().getName() + "@" + Integer.toHexString(scenario.hashCode());
    }

    public Scenario getScenario() {
        // Read without taking the lock, so it can be null just after an ENDED event.
        return scenario;
    }

    public void resume() {
        synchronized (lock) {
            log.info("resume()");
            final Scenario scenario = this.scenario;
            if (scenario != null && scenario.hasStatus(Scenario.ScenarioStatus.ACTIVE)) {
                scenario.resume();
            }
        }
    }

    public Scenario.ScenarioStatus getStatus() {
        final Scenario scenario = this.scenario;
        // IDLE is reported both before any scenario and after the held one has ended and been
        // dropped.
        return scenario != null ? scenario.getStatus() : Scenario.ScenarioStatus.IDLE;
    }

    public Step getCurrentStep() {
        final Scenario scenario = this.scenario;
        return scenario == null ? null : scenario.getCurrentStep();
    }

    @Subscribe
    public void onScenarioStatusEvent(Scenario.StatusEvent event) {
        synchronized (lock) {
            switch (event.getStatus()) {
                case ENDED: {
                    // The identity check keeps a late ENDED from a replaced scenario from clearing
                    // the one that replaced it.
                    if (scenario == event.getScenario()) {
                        scenario = null;
                    }
                }
            }
        }
    }

    public boolean isStatus(Scenario.ScenarioStatus status) {
        return getStatus() == status;
    }

    public void interrupt() {
        synchronized (lock) {
            log.info("interrupt()");
            if (scenario != null) {
                scenario.interrupt();
            }
        }
    }

    public void start(Scenario scenario) {
        synchronized (lock) {

            log.debug("start(%s)", describe(scenario));
            Checks.checkNotNull(scenario, "scenario");


            // Scenarios cannot be restarted; only a fresh IDLE one passes, and anything else is
            // logged and ignored.
            if (scenario.getStatus() != Scenario.ScenarioStatus.IDLE) {
                log.error("Scenario must be in [%s] status to be started, but was [%s]", Scenario.ScenarioStatus.IDLE, scenario.getStatus());
                return;
            }

            final Scenario currentScenario = this.scenario;

            if (currentScenario != null) {
                switch (currentScenario.getStatus()) {
                    case ACTIVE:
                        log.error("Can't start a new Scenario while another Scenario is currently running...");
                        // The new scenario is discarded, and the running one reopens its loading
                        // screen if its head step is ACTIVE.
                        currentScenario.resume();
                        return;
                    case IDLE:
                    case ENDED:
                        log.debug("Replacing [%s] with [%s]", describe(currentScenario), describe(scenario));
                        break;
                }

            }

            // An IDLE or ENDED predecessor is simply replaced without being interrupted.
            this.scenario = scenario;
            scenario.start();
        }
    }

}
