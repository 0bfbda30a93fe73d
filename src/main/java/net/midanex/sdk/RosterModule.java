package net.midanex.sdk;

import net.midanex.sdk.camera.LeveledLogger;
import net.midanex.sdk.camera.LeveledLogger.LogCategory;

/**
 * RTC.cloud SDK Roster management.
 *
 */
public class RosterModule {

	private static final LeveledLogger log = LeveledLogger.forCategory(LogCategory.ROSTER);

	/**
	 * To be used if no callbacks are needed.
	 */
	public interface RosterListener {
		RosterListener NONE = new RosterListener() { };
	}

	/**
	 * Both arguments are ignored, and the module keeps no state.
	 */
	RosterModule(Rtcc rtcc, RosterListener listener) {
	}
}
