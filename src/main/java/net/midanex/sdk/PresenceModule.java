package net.midanex.sdk;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.midanex.sdk.event.presence.PresenceBatchEvent;
import net.midanex.sdk.event.presence.PresenceEvent;
import net.midanex.sdk.event.presence.PresenceUpdateEvent;
import net.midanex.sdk.internal.ErrorFactory;
import net.midanex.sdk.internal.StateGuard;
import net.midanex.sdk.camera.LeveledLogger;
import net.midanex.sdk.camera.LeveledLogger.LogCategory;

/**
 * RTC.cloud SDK Presence management.
 */
public class PresenceModule {

	private static final LeveledLogger log = LeveledLogger.forCategory(LogCategory.PRESENCE);

	/**
	 * The Rtcc instance.
	 */
	private final Rtcc rtcc;

	/**
	 * Sends presence values to the native layer.
	 */
	private final PresenceSetter presenceSetter;
	/**
	 * This gives a seam for the native call. DEFAULT sends the value through JNI.
	 */
	interface PresenceSetter {
		boolean setPresence(int value);
		PresenceSetter DEFAULT = new PresenceSetter() {
			@Override
			public boolean setPresence(int value) {
				return Jni.nPresenceSet(value);
			}
		};
	}

	/** Temporary list of presences. */
	private final Map<String, Integer> presences = new HashMap<String, Integer>();

	/** Temporary list of presences used for batch mode. */
	private final Map<String, Integer> batchPresences = new HashMap<String, Integer>();

	PresenceModule(Rtcc rtcc, PresenceSetter presenceSetter) {
		this.rtcc = rtcc;
		this.presenceSetter = presenceSetter;
	}

	/**
	 * Called on Presence Event. Collects presences until the last index of a batch is reached, then posts them.
	 * @param index
	 *            the index
	 * @param presenceValue
	 *            the presence value
	 * @param size
	 *            the size
	 * @param uid
	 *            the uid
	 * @param isBatchMode
	 *            a boolean indicator whether we are in batch mode.
	 */
	synchronized void onPresenceBatch(int index, int presenceValue, int size, String uid, boolean isBatchMode) {
		// A size above 0 marks part of a list. Entries collect in separate maps for batch and
		// non-batch mode, so the two sequences do not mix. The same uid seen twice keeps its last
		// value.
		if(size > 0){
			Map<String, Integer> presenceList = isBatchMode ? batchPresences : presences;
			presenceList.put(uid, presenceValue);
			// The list is posted on its last index, e.g. with size 3 on index 2. It is then
			// cleared for the next list. If the last index never arrives, entries carry over into
			// the next list.
			if(index == size-1){
				rtcc.bus.post(new PresenceBatchEvent(presenceList, isBatchMode));
				presenceList.clear();
			}
		}
		else {
			// A size of 0 or less means a single presence, and the maps are left untouched.
			rtcc.bus.post(new PresenceEvent(uid, presenceValue));
		}
	}

	/**
	 * Called on Presence Update.
	 *
	 * @param uid
	 *            the uid
	 * @param presenceValue
	 *            the presence value
	 */
	synchronized void onPresenceUpdate(int uid, int presenceValue) {
		rtcc.bus.post(new PresenceUpdateEvent(uid, presenceValue));
	}


	// ****************************************************************************************************
	// presence commands
	// ****************************************************************************************************

	/**
	 * Sets the presence in range [0 - 255].
	 *
	 * @param presenceValue
	 *            the presence value
	 * @return true, if succeeded to send command, false otherwise
	 * @throws IllegalArgumentException
	 *             if {@code presenceValue} is out of Range
	 */
	public boolean setPresence(int presenceValue) {
		if (log.isDebugEnabled()) log.debug("set(%d)", presenceValue);
		// The range is checked before connection state, so an out-of-range value throws even when
		// disconnected.
		if (presenceValue > 255 || presenceValue < 0) {
			throw ErrorFactory.illegalArgument(String.format(Locale.US, "[value] must be in range [0 - 255] but is [%d]", presenceValue));
		}
		// State failures return false, they do not throw.
		if (!StateGuard.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) {
			return false;
		}
		if (!StateGuard.checkRegistration(log, rtcc.user(), User.RegistrationState.REGISTERED)) {
			return false;
		}
		return presenceSetter.setPresence(presenceValue);
	}
}
