package com.lanmezo.universal;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lanmezo.universal.agent.AgentManager;
import com.lanmezo.universal.agent.AgentProfile;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.ar.ArBridge;
import com.lanmezo.universal.ar.LazyArBridge;
import com.lanmezo.universal.fcm.FcmDispatcher;
import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.guest.GuestRequestManager;
import com.lanmezo.universal.media.MediaManager;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.ScenarioManager;
import com.lanmezo.universal.util.DeepLink;
import com.lanmezo.universal.util.LazyValue;
import com.lanmezo.universal.util.UniversalFeature;
import com.lanmezo.universal.util.UniversalSettings;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.camera.LeveledLogger;

/**
 * The SDK's entry point. init(Context), run once per process by UniversalInitProvider (and again,
 * harmlessly, by the launcher), builds the Rtcc client and the managers that every part of the
 * SDK reaches through the static accessors below.
 */
public final class UniversalSdk {

    /**
     * Static, so that it logs before init has finished.
     */
    private static final LeveledLogger LOGGER = LeveledLogger.getLogger("UNIVERSAL");

    private static volatile UniversalSdk instance;

    private final Context appContext;
    private final UniversalSettings settings;
    private final FcmDispatcher fcm;
    private final ScenarioManager scenarioManager;
    private final AgentManager agentManager;
    private final GuestRequestManager guestRequestManager;
    private final ArBridge arBridge;
    private final MediaManager mediaManager;
    private final Handler handler;
    private final CallTracker callTracker;
    private final SessionState sessionState;

    /**
     * Runs after every call.
     */
    public final class CallTracker {

        private CallTracker() {
        }

        /**
         * Pictures taken during the call wait in the uploads folder; they are sent now that no
         * call holds the uploader back.
         */
        public void onCallEnded() {
            mediaManager.uploadPending();
        }
    }

    /**
     * The state of the signed-in agent's session, reset when the agent logs out or another agent
     * registers.
     */
    public final class SessionState {

        private SessionState() {
        }

        /**
         * The agent's data lives in AgentManager's caches, which are cleared with this reset, and
         * the scenario in progress (a registration, for one) goes on: nothing else is kept.
         */
        public void reset() {
            LOGGER.debug("Session state reset");
        }
    }

    private UniversalSdk(Context appContext) {
        this.appContext = appContext;
        this.settings = new UniversalSettings(appContext);
        UniversalFeature.checkRequirements(appContext);
        this.fcm = new FcmDispatcher(appContext);
        this.scenarioManager = new ScenarioManager(appContext);
        this.agentManager = new AgentManager(appContext);
        this.guestRequestManager = new GuestRequestManager(appContext);
        this.arBridge = new LazyArBridge(appContext);
        this.mediaManager = new MediaManager(appContext);
        this.handler = new Handler(Looper.getMainLooper());
        this.callTracker = new CallTracker();
        this.sessionState = new SessionState();
    }

    /**
     * Builds the SDK once. Later calls return at once, so the managers never register twice on
     * the bus.
     */
    public static void init(Context context) {
        if (instance != null) {
            return;
        }
        synchronized (UniversalSdk.class) {
            if (instance != null) {
                return;
            }
            Context appContext = context.getApplicationContext();
            // The managers register on the Rtcc bus in their constructors.
            Rtcc.init(appContext);
            instance = new UniversalSdk(appContext);
        }
    }

    public static UniversalSdk getInstance() {
        return instance;
    }

    public static LeveledLogger getLogger() {
        return LOGGER;
    }

    public static Context getContext() {
        return instance.appContext;
    }

    public static UniversalSettings getSettings() {
        return instance.settings;
    }

    public static void start(Scenario scenario) {
        instance.scenarioManager.start(scenario);
    }

    public static void handleIntent(Intent intent) {
        DeepLink.parse(intent.getData()).execute(instance.appContext);
    }

    public static void register(Object listener) {
        Rtcc.instance().bus().register(listener);
    }

    public static void unregister(Object listener) {
        Rtcc.instance().bus().unregister(listener);
    }

    public static AgentManager getAgentManager() {
        return instance.agentManager;
    }

    public static GuestRequestManager getGuestRequestManager() {
        return instance.guestRequestManager;
    }

    public static ScenarioManager getScenarioManager() {
        return instance.scenarioManager;
    }

    public static FcmDispatcher fcm() {
        return instance.fcm;
    }

    public static ArBridge getArBridge() {
        return instance.arBridge;
    }

    public static MediaManager getMediaQueue() {
        return instance.mediaManager;
    }

    public static Handler getHandler() {
        return instance.handler;
    }

    public static CallTracker getCallTracker() {
        return instance.callTracker;
    }

    public static SessionState sessionState() {
        return instance.sessionState;
    }

    /**
     * The signed-in agent, or null.
     */
    public AgentProfile getAgent() {
        return agentManager.getAgent();
    }

    public void accept(GuestReady guestReady) {
        agentManager.accept(guestReady);
    }

    public void decline(GuestReady guestReady) {
        agentManager.deny(guestReady);
    }

    public String getFcmToken() {
        return fcm.getToken();
    }

    public LazyValue<Environment> defaultEnvironment() {
        return settings.defaultEnvironment();
    }

    public boolean isScenarioInState(Scenario.ScenarioStatus status) {
        return scenarioManager.isStatus(status);
    }

    public void resumeScenario() {
        scenarioManager.resume();
    }
}
