/*
 * Checks that a static level setter reaches every logger, including one first obtained after the
 * change, and that listeners hear only actual changes. A second test checks that a listener which
 * creates a logger while it is being notified does not stop the change from reaching the other
 * loggers.
 */
package net.midanex.sdk.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * One global level drives every logger; a listener (Rtcc's pushes the NATIVE level to the engine)
 * hears each real change once.
 */
@RunWith(RobolectricTestRunner.class)
public class LeveledLoggerTest {

    /**
     * The level is static state shared by all tests, so each test resets it to warn; otherwise the
     * next test would start at whatever level this one left.
     */
    @After
    public void restoreDefault() {
        LeveledLogger.setWarnLevel();
    }

    @Test
    public void globalLevelReachesLoggersAndListeners() {
        LeveledLogger log = LeveledLogger.forCategory(LeveledLogger.LogCategory.TEST);
        final List<Integer> heard = new ArrayList<>();
        log.addListener(new LeveledLogger.LogLevelListener() {
            @Override
            public void onLevelChanged(LeveledLogger logger, int level) {
                heard.add(level);
            }
        });

        LeveledLogger.setWarnLevel();
        assertFalse(log.isInfoEnabled());
        assertTrue(log.isWarnEnabled());
        // Whatever the first setWarnLevel reported depends on the level left by earlier tests, so
        // it is dropped before the counted changes.
        heard.clear();

        LeveledLogger.setDebugLevel();
        assertTrue(log.isDebugEnabled());
        // Repeating debug is no change, so no listener hears it: heard ends as 3 (debug) then 6
        // (error), not 3, 3, 6.
        LeveledLogger.setDebugLevel();
        LeveledLogger.setErrorLevel();
        assertFalse(log.isWarnEnabled());
        assertEquals(6, LeveledLogger.getLogger("created-later").getLevel());

        assertEquals(List.of(3, 6), heard);
    }

    @Test
    public void listenerThatCreatesALoggerDoesNotStopTheLevelChange() {
        final List<String> created = new ArrayList<>();
        LeveledLogger.LogLevelListener creator = new LeveledLogger.LogLevelListener() {
            @Override
            public void onLevelChanged(LeveledLogger logger, int level) {
                String tag = "made-on-change-" + created.size();
                created.add(tag);
                LeveledLogger.getLogger(tag);
            }
        };
        LeveledLogger.setWarnLevel();
        // Two loggers, so that at least one is not the last of the walk.
        LeveledLogger.forCategory(LeveledLogger.LogCategory.TEST).addListener(creator);
        LeveledLogger.forCategory(LeveledLogger.LogCategory.ACD).addListener(creator);

        // Both listeners run even though each one creates a logger during the walk, so created
        // ends with 2 tags; ENGINE and the logger made in the first callback also end at 4, the
        // info level.
        LeveledLogger.setInfoLevel();

        assertEquals(2, created.size());
        assertEquals(4, LeveledLogger.forCategory(LeveledLogger.LogCategory.ENGINE).getLevel());
        assertEquals(4, LeveledLogger.getLogger(created.get(0)).getLevel());
    }
}
