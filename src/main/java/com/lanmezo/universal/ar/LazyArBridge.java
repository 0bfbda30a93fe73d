/*
 * Forwards each ArBridge call to an implementation resolved on first use. That implementation is
 * the class named under META_DATA_KEY in the application meta-data, built with its Context
 * constructor, or NOOP if that fails. The result is kept in a static field, so all LazyArBridge
 * instances share it and later contexts are ignored.
 */
package com.lanmezo.universal.ar;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import net.midanex.sdk.camera.LeveledLogger;

/**
 * Lazily resolves the {@link ArBridge} implementation declared in the application meta-data,
 * falling back to {@link ArBridge#NOOP}.
 */
public final class LazyArBridge implements ArBridge {

    // Global logger
    private final static LeveledLogger logger = LeveledLogger.getLogger("UniversalAr");
    /**
     * Volatile so the double-checked locking in resolveBridge publishes a fully built bridge to
     * other threads.
     */
    private volatile static ArBridge instance;

    private final Context context;

    public LazyArBridge(Context context) {
        this.context = context;
    }

    /**
     * Lazy load an instance refers to bridge project implementation or {@link ArBridge#NOOP}.
     */
    private ArBridge resolveBridge() {

        // Fast path without locking once a bridge has been resolved.
        if (instance == null) {

            synchronized (ArBridge.class) {

                // Checked again under the lock so a thread that waited does not load a second
                // bridge.
                if (instance == null) {
                    instance = loadBridge(context);
                }
            }
        }

        return instance;
    }

    @Override
    public void checkArCoreAvailability() {
        resolveBridge().checkArCoreAvailability();
    }

    @Override
    public Class<? extends Activity> getActivityClass() {
        return resolveBridge().getActivityClass();
    }

    @Override
    public ArCoreState getArCoreState() {
        return resolveBridge().getArCoreState();
    }

    @Override
    public boolean isArCoreUnsupported() {
        return resolveBridge().isArCoreUnsupported();
    }

    @Override
    public void startActivity(Activity activity) {
        resolveBridge().startActivity(activity);
    }

    private static ArBridge loadBridge(Context context) {

        logger.debug("Searching meta-data for [%s]", META_DATA_KEY);

        // The bridge receives the application context rather than the caller's context.
        final Context appContext = context.getApplicationContext();

        // Read the bridge class name from the application meta-data
        try {

            final ApplicationInfo applicationInfo = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            final Bundle bundle = applicationInfo.metaData;
            // If the application declares no meta-data, metaData is null; the resulting exception
            // is caught below and yields NOOP.
            final String className = bundle.getString(META_DATA_KEY);

            if (!TextUtils.isEmpty(className)) {

                final Class<?> expectedClass = Class.forName(className);
                // The class needs a public constructor taking a single Context.
                final Object object = expectedClass.getConstructor(Context.class).newInstance(appContext);

                // An object that is not an ArBridge is dropped, and NOOP is returned.
                if (object instanceof ArBridge) {
                    logger.debug("Found: %s", object);
                    return (ArBridge) object;
                }

            } else {
                logger.debug("[%s] is not defined.", META_DATA_KEY);
            }

        } catch (Exception error) {
            // Any failure, such as a missing class or constructor or a throwing constructor, is
            // logged and resolves to NOOP, which is cached like a real bridge.
            logger.error("%s creation error: %s", META_DATA_KEY, error.getMessage());
        }

        // Fall back to a no-op bridge when none is configured
        return NOOP;
    }

}
