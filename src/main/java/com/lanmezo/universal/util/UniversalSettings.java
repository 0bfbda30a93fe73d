/*
 * Groups the SDK's persisted settings in one private SharedPreferences file and exposes each as a
 * LazyValue. Several preferences override set() to apply side effects as they are written. The
 * environment never stores null, logger verbosity switches the LeveledLogger level, and the
 * interceptor flag switches the HTTP logging level. Calling persist() on the last two in the
 * constructor runs their side effects once with the stored or default value. The logger and HTTP
 * logging therefore match the saved settings as soon as the object is built.
 */
package com.lanmezo.universal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.lanmezo.universal.api.ApiFactory;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.api.logging.LogLevel;

import net.midanex.sdk.camera.LeveledLogger;

@Keep
public class UniversalSettings {

    /**
     * All settings share this one preferences file, opened in MODE_PRIVATE.
     */
    private static final String SHARED_PREFERENCES_NAME = "universal_settings";
    private static final String KEY_DEFAULT_ENV = "default_environment";
    private static final String KEY_LOGGER_VERBOSITY = "logger_verbosity";
    private static final String KEY_API_BASE_URL = "api_base_url";
    private static final String KEY_API_INTERCEPTOR = "api_interceptor";
    private static final String KEY_ON_SCREEN_DISPLAY = "on_screen_display";
    private static final String KEY_NETWORK_TRAFFIC = "network_traffic";
    private static final String KEY_SECURE_SCREEN = "secure_screen";

    private final EnumPreference<Environment> defaultEnvironment;
    private final IntegerPreference loggerVerbosity;
    private final StringPreference apiBaseUrl;
    private final BooleanPreference secureScreen;
    private final BooleanPreference apiInterceptor;
    private final BooleanPreference onScreenDisplay;
    private final BooleanPreference networkTraffic;

    public UniversalSettings(@NonNull Context context) {
        SharedPreferences sharedPrefs = context.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Default Environment
        defaultEnvironment = new EnumPreference<Environment>(sharedPrefs, KEY_DEFAULT_ENV, Environment.class, Environment.PROD) {
            @Override
            public void set(Environment env) {
                // Null is replaced with PROD, so clearing the setting resets it instead of
                // removing the key.
                super.set(env == null ? Environment.PROD : env);
            }
        };
        // Secure screen
        secureScreen = new BooleanPreference(sharedPrefs, KEY_SECURE_SCREEN, false);
        // Logger verbosity
        loggerVerbosity = new IntegerPreference(sharedPrefs, KEY_LOGGER_VERBOSITY, null) {
            @Override
            public void set(Integer priority) {
                super.set(priority);
                if (priority == null) {
                    return;
                }
                // Example: Log.DEBUG selects debug level; any value outside VERBOSE through ERROR,
                // such as Log.ASSERT, falls back to warn.
                switch (priority) {
                    case Log.VERBOSE:
                        LeveledLogger.setVerboseLevel();
                        break;
                    case Log.DEBUG:
                        LeveledLogger.setDebugLevel();
                        break;
                    case Log.INFO:
                        LeveledLogger.setInfoLevel();
                        break;
                    case Log.WARN:
                        LeveledLogger.setWarnLevel();
                        break;
                    case Log.ERROR:
                        LeveledLogger.setErrorLevel();
                        break;
                    default:
                        LeveledLogger.setWarnLevel();
                        break;
                }
            }
        }.persist();
        // Base URL
        apiBaseUrl = new StringPreference(sharedPrefs, KEY_API_BASE_URL, null);
        // Interceptor
        apiInterceptor = new BooleanPreference(sharedPrefs, KEY_API_INTERCEPTOR, false) {
            @Override
            public void set(Boolean intercept) {
                super.set(intercept);
                // Null or false turns HTTP logging off, and true logs full bodies.
                ApiFactory.httpLogging().setLevel(intercept != null && intercept
                        ? LogLevel.BODY
                        : LogLevel.NONE);
            }
        }.persist();
        // On screen display
        onScreenDisplay = new BooleanPreference(sharedPrefs, KEY_ON_SCREEN_DISPLAY, false);
        // Network traffic
        networkTraffic = new BooleanPreference(sharedPrefs, KEY_NETWORK_TRAFFIC, false);
    }

    /**
     * The accessors return the LazyValue view, so callers can read and set values, and set()
     * persists and triggers any side effects.
     */
    @NonNull
    public LazyValue<Environment> defaultEnvironment() {
        return defaultEnvironment;
    }

    @NonNull
    public LazyValue<Integer> loggerVerbosity() {
        return loggerVerbosity;
    }

    @NonNull
    public LazyValue<String> apiBaseUrl() {
        return apiBaseUrl;
    }

    @NonNull
    public LazyValue<Boolean> secureScreen() {
        return secureScreen;
    }

    @NonNull
    public LazyValue<Boolean> apiInterceptor() {
        return apiInterceptor;
    }

    @NonNull
    public LazyValue<Boolean> onScreenDisplay() {
        return onScreenDisplay;
    }

    @NonNull
    public LazyValue<Boolean> networkTraffic() {
        return networkTraffic;
    }
}
