/*
 * Hands out one shared logger per key and filters Android log calls by a numeric level that
 * follows the android.util.Log priorities. A new logger copies the static global level when it is
 * built, and setGlobalLevel later pushes a new level into every registered logger. Each logger
 * caches whether debug, info, warn and error are enabled, and the print methods test those flags
 * before formatting. Level changes are reported to each logger's own listeners.
 */
package net.midanex.sdk.camera;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class LeveledLogger {
    /**
     * Registry of loggers by key; every read and write of it happens while holding this map's own
     * monitor.
     */
    private static final Map<String, LeveledLogger> loggers = new HashMap();
    /**
     * Volatile so that a level set on one thread is seen when another thread builds a logger; it
     * starts as Log.WARN from the static block.
     */
    private static volatile int globalLevel;
    private int level;
    /**
     * The four flags are recomputed from level in the constructor and in setLevel; verbose has no
     * flag and is checked on each call.
     */
    private boolean debugEnabled;
    private boolean infoEnabled;
    private boolean warnEnabled;
    private boolean errorEnabled;
    private final String tag;
    private final Locale locale;
    private ArrayList<LogLevelListener> listeners;

    /**
     * A message passes when its priority is at or above the level, so at WARN, warn and error pass
     * while info and debug do not.
     */
    private boolean isLevelEnabled(int messageLevel) {
        return this.level <= messageLevel;
    }

    private LeveledLogger(String tag) {
        this.level = globalLevel;
        this.debugEnabled = this.isLevelEnabled(Log.DEBUG);
        this.infoEnabled = this.isLevelEnabled(Log.INFO);
        this.warnEnabled = this.isLevelEnabled(Log.WARN);
        this.errorEnabled = this.isLevelEnabled(Log.ERROR);
        this.locale = Locale.US;
        this.tag = tag;
    }

    /**
     * The key gets a leading underscore, so forCategory(CAMERA) and getLogger("CAMERA") return two
     * separate loggers that both log under the tag CAMERA.
     */
    public static LeveledLogger forCategory(LogCategory category) {
        String name = category.name();
        return getOrCreate("_" + name, name);
    }

    public static void setGlobalLevel(int level) {
        Log.i("Logger", "Setting global Logger level to " + level);
        // Setting the value before taking the lock means a logger built while this call waits
        // either reads the new level or is already in the map for the walk below.
        globalLevel = level;
        // Listeners run inside setLevel while this lock is held, so a listener that creates a
        // logger is taking the same lock again on this thread. The walk goes over a copy, so that
        // new entry does not break it.
        synchronized(loggers) {
            Iterator iterator = new ArrayList<>(loggers.values()).iterator();

            while(iterator.hasNext()) {
                ((LeveledLogger)iterator.next()).setLevel(level);
            }
        }
    }

    public static LeveledLogger getLogger(String tag) {
        return getOrCreate(tag, tag);
    }

    public static void setErrorLevel() {
        setGlobalLevel(Log.ERROR);
    }

    public static void setInfoLevel() {
        setGlobalLevel(Log.INFO);
    }

    public static void setVerboseLevel() {
        setGlobalLevel(Log.VERBOSE);
    }

    public static void setWarnLevel() {
        setGlobalLevel(Log.WARN);
    }

    public boolean isWarnEnabled() {
        return this.warnEnabled;
    }

    public static void setDebugLevel() {
        setGlobalLevel(Log.DEBUG);
    }

    public int getLevel() {
        return this.level;
    }

    public void warn(String message) {
        if (this.warnEnabled) {
            Log.w(this.tag, message);
        }

    }

    /**
     * The first call for a key fixes the logger's tag; later calls with the same key return that
     * instance whatever tag they pass.
     */
    private static LeveledLogger getOrCreate(String key, String tag) {
        synchronized(loggers) {
            LeveledLogger result = loggers.get(key);
            if (result != null) {
                return result;
            } else {
                result = new LeveledLogger(tag);
                loggers.put(key, result);
                return result;
            }
        }
    }

    public void error(String message) {
        if (this.errorEnabled) {
            Log.e(this.tag, message);
        }

    }

    public void warn(String message, Object... formatArgs) {
        if (this.warnEnabled) {
            try {
                // Locale.US keeps number formatting the same on every device. If the pattern and
                // arguments do not match, for example "%d items" with "x", then "%d items -> [x]"
                // is written at error level along with the exception.
                Log.w(this.tag, String.format(this.locale, message, formatArgs));
            } catch (IllegalFormatException e) {
                Log.e(this.tag, message + " -> " + Arrays.toString(formatArgs), e);
            }
        }

    }

    public void verbose(String message, Object... formatArgs) {
        if (this.isLevelEnabled(Log.VERBOSE)) {
            try {
                Log.v(this.tag, String.format(this.locale, message, formatArgs));
            } catch (IllegalFormatException e) {
                // Unlike the other formatted variants, this one reports a bad pattern at verbose
                // level.
                Log.v(this.tag, message + " -> " + Arrays.toString(formatArgs), e);
            }
        }

    }

    public void error(String message, Object... formatArgs) {
        if (this.errorEnabled) {
            try {
                Log.e(this.tag, String.format(this.locale, message, formatArgs));
            } catch (IllegalFormatException e) {
                Log.e(this.tag, message + " -> " + Arrays.toString(formatArgs), e);
            }
        }

    }

    public boolean isInfoEnabled() {
        return this.infoEnabled;
    }

    public void info(String message) {
        if (this.infoEnabled) {
            Log.i(this.tag, message);
        }

    }

    /**
     * The list is created on the first add, and adding the same listener twice makes it run twice
     * per change.
     */
    public void addListener(LogLevelListener listener) {
        if (this.listeners == null) {
            this.listeners = new ArrayList();
        }

        this.listeners.add(listener);
    }

    public void info(String message, Object... formatArgs) {
        if (this.infoEnabled) {
            try {
                Log.i(this.tag, String.format(this.locale, message, formatArgs));
            } catch (IllegalFormatException e) {
                Log.e(this.tag, message + " -> " + Arrays.toString(formatArgs), e);
            }
        }

    }

    public void setLevel(int level) {
        // Returning early on an unchanged level means listeners fire only on a real change.
        if (this.level != level) {
            this.level = level;
            this.debugEnabled = this.isLevelEnabled(Log.DEBUG);
            this.infoEnabled = this.isLevelEnabled(Log.INFO);
            this.warnEnabled = this.isLevelEnabled(Log.WARN);
            this.errorEnabled = this.isLevelEnabled(Log.ERROR);
            if (this.listeners != null) {
                Iterator iterator = this.listeners.iterator();

                while(iterator.hasNext()) {
                    LogLevelListener listener = (LogLevelListener)iterator.next();
                    // The flags are already updated at this point, so a listener that calls
                    // isWarnEnabled or the other checks sees the new state.
                    listener.onLevelChanged(this, level);
                }
            }

        }
    }

    public boolean isDebugEnabled() {
        return this.debugEnabled;
    }

    public void debug(String message) {
        if (this.debugEnabled) {
            Log.d(this.tag, message);
        }

    }

    public void debug(String message, Object... formatArgs) {
        if (this.debugEnabled) {
            try {
                Log.d(this.tag, String.format(this.locale, message, formatArgs));
            } catch (IllegalFormatException e) {
                Log.e(this.tag, message + " -> " + Arrays.toString(formatArgs), e);
            }
        }

    }

    public void error(Throwable error) {
        if (this.errorEnabled) {
            Log.e(this.tag, Checks.getStackTrace(error));
        }

    }

    public void error(String message, Throwable error) {
        if (this.errorEnabled) {
            Log.e(this.tag, message, error);
        }

    }

    static {
        // Until setGlobalLevel runs, every new logger writes only warnings and errors.
        globalLevel = Log.WARN;
    }

    public interface LogLevelListener {
        void onLevelChanged(LeveledLogger logger, int level);
    }

    public static enum LogCategory {
        ENGINE,
        EVENT_BUS,
        DATA_CHANNEL,
        CALL,
        ROSTER,
        PRESENCE,
        PARTICIPANT,
        MEETING_POINT,
        VIDEO_CONSUMER,
        VIDEO_PRODUCER,
        SCREENSHARE_CONSUMER,
        SCREENSHARE_PRODUCER,
        CAMERA,
        NATIVE,
        CACHE,
        VIDEO,
        SCREEN_SHARE,
        SINK,
        RECORDING,
        CONFERENCE,
        AUDIO,
        FRAME_FETCHER,
        USER,
        ACD, TEST;
    }
}
