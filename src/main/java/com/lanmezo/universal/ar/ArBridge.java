package com.lanmezo.universal.ar;

import android.app.Activity;

import androidx.annotation.Keep;

import net.midanex.sdk.camera.LeveledLogger;

/**
 * Implementations are named under META_DATA_KEY and created by LazyArBridge through a public
 * constructor taking a Context; any failure there falls back to NOOP.
 */
@Keep
public interface ArBridge {

    // Application meta-data key naming the bridge implementation class
    String META_DATA_KEY = "com.lanmezo.universal.ar.ArBridge";

    /**
     * No-op bridge (only logs calls, and reports ARCore as unsupported).
     */
    ArBridge NOOP = new ArBridge() {

        private final LeveledLogger logger = LeveledLogger.getLogger("ArBridgeNoop");

        @Override
        public void checkArCoreAvailability() {
            logger.warn("checkArCoreAvailability()");
        }

        @Override
        public Class<? extends Activity> getActivityClass() {
            logger.warn("getActivityClass()");
            // This bridge has no AR activity, so callers get null rather than a class.
            return null;
        }

        @Override
        public ArCoreState getArCoreState() {
            // The only NOOP method that does not log; it agrees with isArCoreUnsupported()
            // returning true.
            return ArCoreState.UNSUPPORTED;
        }

        @Override
        public boolean isArCoreUnsupported() {
            logger.warn("isArCoreUnsupported()");
            return true;
        }

        @Override
        public void startActivity(Activity activity) {
            logger.warn("startActivity()");
        }

    };

    /**
     * Checks the ARCore availability.
     */
    void checkArCoreAvailability();

    /**
     * @return the activity class launched for AR.
     */
    Class<? extends Activity> getActivityClass();

    /**
     * @return the ARCore state.
     */
    ArCoreState getArCoreState();

    /**
     * @return true if ARCore is unsupported.
     */
    boolean isArCoreUnsupported();

    /**
     * Starts the AR activity.
     *
     * @param activity The calling activity.
     */
    void startActivity(Activity activity);

}
