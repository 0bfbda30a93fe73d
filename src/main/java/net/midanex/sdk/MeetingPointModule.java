/*
 * Keeps every known MeetingPoint in a map keyed by mpid and turns native callbacks into state
 * changes and events posted on rtcc.bus. asAttendee and asHost validate an mpid and return the
 * single shared instance for it. onControl, onError and onData each map an integer code to an
 * action, and onControl can also register MeetingPoints that the server announces. A creation
 * still waiting for its mpid is held in pending. onData moves it into the map once the created
 * data arrives, and onError reports failures against it. The handlers and getOrCreate all lock on
 * the module, but clear does not.
 */
package net.midanex.sdk;

import java.util.HashMap;

import net.midanex.sdk.event.meetingpoint.AcceptModeEvent;
import net.midanex.sdk.event.meetingpoint.DetailsEvent;
import net.midanex.sdk.event.meetingpoint.ErrorEvent;
import net.midanex.sdk.event.meetingpoint.RequestEvent;
import net.midanex.sdk.event.meetingpoint.StatusEvent;
import net.midanex.sdk.internal.ErrorFactory;
import net.midanex.sdk.internal.MeetingPointDataNames;
import net.midanex.sdk.internal.MeetingPointControlNames;
import net.midanex.sdk.camera.LeveledLogger;
import net.midanex.sdk.camera.LeveledLogger.LogCategory;
import net.midanex.sdk.camera.ValidationPattern;

/**
 * RTC.cloud SDK handling of all MeetingPoint events.
 *
 *
 */
public class MeetingPointModule {

	private static final LeveledLogger log = LeveledLogger.forCategory(LogCategory.MEETING_POINT);

	/**
	 * The Rtcc instance.
	 */
	private final Rtcc rtcc;

	/**
	 * To be used if no callbacks are needed.
	 */
	interface NoOpCallback { NoOpCallback NONE = new NoOpCallback() { }; }

	/**
	 * Pending MeetingPoint without MPID.
	 */
	protected MeetingPoint pending;

	/**
	 * A List of all MeetingPoints.
	 */
	protected final HashMap<String, MeetingPoint> meetingPoints = new HashMap<String, MeetingPoint>();

	MeetingPointModule(Rtcc rtcc, NoOpCallback callbacks) {
		this.rtcc = rtcc;
	}

	public MeetingPoint asAttendee(String mpid) {
		if (log.isDebugEnabled()) log.debug("asAttendee(%s)", mpid);
		if (mpid == null) {
			throw ErrorFactory.illegalArgument("[mpid] must not be null");
		}
		// Ids that do not match ValidationPattern.MPID throw before the map is touched, so no
		// malformed key is ever stored.
		if (!ValidationPattern.MPID.matches(mpid)) {
			throw ErrorFactory.illegalArgument(String.format("[mpid] must be [%s] but is [%s]", ValidationPattern.MPID, mpid));
		}
		return getOrCreate(mpid, false);
	}

	public MeetingPoint asHost(String mpid) {
		if (log.isDebugEnabled()) log.debug("asHost(%s)", mpid);
		if (mpid == null) {
			throw ErrorFactory.illegalArgument("[mpid] must not be null");
		}
		if (!ValidationPattern.MPID.matches(mpid)) {
			throw ErrorFactory.illegalArgument(String.format("[mpid] must be [%s] but is [%s]", ValidationPattern.MPID, mpid));
		}
		return getOrCreate(mpid, true);
	}

	/**
	 * Synchronized so that concurrent calls for the same mpid share one object. An existing entry
	 * keeps its state, but its locked field is overwritten. For example, asHost("x") followed by
	 * asAttendee("x") returns the same object with locked set to false.
	 */
	private synchronized MeetingPoint getOrCreate(String mpid, boolean isHost) {
		MeetingPoint meetingPoint = meetingPoints.get(mpid);
		if (meetingPoint == null) {
			meetingPoint = new MeetingPoint(rtcc, MeetingPoint.MeetingPointChannel.NATIVE_CHANNEL, mpid, isHost);
			meetingPoints.put(mpid, meetingPoint);
		} else {
			meetingPoint.locked = isHost;
		}
		return meetingPoint;
	}

	//-----------------------------------------------------------------------------------------------------
	// MeetingPoint channel event handling
	//-----------------------------------------------------------------------------------------------------
	synchronized void onControl(int param, Object data) {
		// Only DataControl payloads are handled. A null payload also fails the instanceof test.
		if (data == null || !(data instanceof MeetingPoint.DataControl)) {
			return;
		}
		MeetingPoint.DataControl dataControl = (MeetingPoint.DataControl) data;
		MeetingPoint meetingPoint = meetingPoints.get(dataControl.mpid);
		// An unknown mpid is only registered for codes 2, 3, 4, 6 and 7. Any other code is logged
		// and dropped.
		if (meetingPoint == null) {
			switch(param) {
				case 2: // accept
				case 3: // deny
				case 4: // cancel
				case 6: // join
					// For accept, deny, cancel and join, an outbound call that a PinUser is still
					// creating is released before the new MeetingPoint is registered.
					final Call call = rtcc.call().getCall();
					final User user = rtcc.user();
					if (call != null && call.getStatus() == Call.CallStatus.CREATING
							&& call.getType() == Call.CallType.CALL_OUTBOUND
							&& user != null && user instanceof User.PinUser)
					{
						log.info("Incoming MeetingPoint detected! It will replace the current sixdigits call");
						call.release();
					}
					break;

				case 7: // invite
					break;

				default:
					log.error("MeetingPoint is [null]");
					return; // unknown action - with unknown MeetingPoint
			}
			meetingPoint = new MeetingPoint(rtcc, MeetingPoint.MeetingPointChannel.NATIVE_CHANNEL, dataControl);
			meetingPoints.put(meetingPoint.getMpid(), meetingPoint);
		}
		// This switch runs for both existing and newly registered MeetingPoints.
		switch (param) {
			// success cases/notifications
			case 7:
				rtcc.bus.post(new RequestEvent(meetingPoint, RequestEvent.Action.INVITE, dataControl.uid, dataControl.displayname));
				break;
			case 6:
				rtcc.bus.post(new RequestEvent(meetingPoint, RequestEvent.Action.JOIN, dataControl.uid, dataControl.displayname));
				break;
			case 4:
				rtcc.bus.post(new RequestEvent(meetingPoint, RequestEvent.Action.CANCEL, dataControl.uid, dataControl.displayname));
				break;
			case 3:
				rtcc.bus.post(new RequestEvent(meetingPoint, RequestEvent.Action.DENY, dataControl.uid, dataControl.displayname));
				break;
			case 2:
				rtcc.bus.post(new RequestEvent(meetingPoint, RequestEvent.Action.ACCEPT, dataControl.uid, dataControl.displayname));
				break;
			case 1:
				meetingPoint.setState(MeetingPoint.MeetingState.HOSTED);
				rtcc.bus.post(new StatusEvent(meetingPoint, MeetingPoint.MeetingState.HOSTED));
				break;
			case 5:
				// Only HOSTED falls back to CREATED, and other states are left as they are. The
				// event always reports STOPPED, whatever the stored state becomes.
				if (meetingPoint.getState() == MeetingPoint.MeetingState.HOSTED) {
					meetingPoint.setState(MeetingPoint.MeetingState.CREATED);
				}
				rtcc.bus.post(new StatusEvent(meetingPoint, MeetingPoint.MeetingState.STOPPED));
				break;

			// accept modes
			case 8:
			case 9:
			case 10:
				// The raw code is stored, and the event carries the value read back through
				// getAcceptMode.
				meetingPoint.setAcceptMode(param);
				rtcc.bus.post(new AcceptModeEvent(meetingPoint, meetingPoint.getAcceptMode()));
				break;

			default:
				// no callback for this param implemented
				log.info("Invalid [param] [%s] in status [%s]", MeetingPointControlNames.nameOf(param), meetingPoint.getState());
		}
	}

	synchronized void onError(int service, int action, String mpid, String msg) {
		final MeetingPoint meetingPoint = meetingPoints.get(mpid);
		// An error for an unknown mpid is taken to belong to the pending creation. A CREATE error
		// is posted for it and pending is cleared. If nothing is pending, the error is only
		// logged.
		if (meetingPoint == null) {
			// is it the creation of a MeetingPoint?
			if (pending != null) {
				rtcc.bus.post(new ErrorEvent(pending, ErrorEvent.Action.CREATE, msg));
			} else {
				log.error("Error: but unknown MeetingPoint mpid=%s cmd=%x action=%x message=%s", mpid, service, action, msg);
				return;
			}
			pending = null;
			return;
		}
		rtcc.bus.post(new ErrorEvent(meetingPoint, mapErrorType(service, action), msg));
	}

	/**
	 * Switches on service first and then on action, and any pair it does not match gives UNKNOWN.
	 * For example, service 12304 with action 9 gives LOCK, while service 12288 with action 9 gives
	 * UNKNOWN.
	 */
	private static ErrorEvent.Action mapErrorType(int service, int action) {
		switch (service) {
			case 12288: // resources
				switch (action) {
					case 1:  return ErrorEvent.Action.CREATE;
					case 2:  return ErrorEvent.Action.UPDATE;
					case 4:  return ErrorEvent.Action.DELETE;
					case 5:  return ErrorEvent.Action.DETAILS;
					default:
						return ErrorEvent.Action.UNKNOWN;
				}

			case 12304: // control
				switch (action) {
					case 1:  return ErrorEvent.Action.HOST;
					case 2:  return ErrorEvent.Action.ACCEPT;
					case 3:  return ErrorEvent.Action.DENY;
					case 4:  return ErrorEvent.Action.CANCEL;
					case 5:  return ErrorEvent.Action.STOP;
					case 6:  return ErrorEvent.Action.JOIN;
					case 7:  return ErrorEvent.Action.INVITE;
					case 8:
					case 9:
					case 10:
						return ErrorEvent.Action.LOCK;
					default:
						return ErrorEvent.Action.UNKNOWN;
				}

			default:
				return ErrorEvent.Action.UNKNOWN;
		}

	}

	/**
	 * The payload is either URLs or details. Any other type leaves both locals null, so the
	 * MeetingPoint lookup finds nothing.
	 */
	synchronized void onData(int param, Object data) {
		if (data == null) return;
		// data is of type Urls or Details
		MeetingPoint.DataUrl dataUrl = null;
		if (data instanceof MeetingPoint.DataUrl) {
			dataUrl = (MeetingPoint.DataUrl) data;
		}
		MeetingPoint.DataDetails dataDetails = null;
		if (data instanceof MeetingPoint.DataDetails) {
			dataDetails = (MeetingPoint.DataDetails) data;
		}
		// do we have a pending MeetingPoint?
		MeetingPoint meetingPoint = null;
		// Code 1 always resolves to pending, whatever mpid the payload carries. Every other code
		// looks the MeetingPoint up by the payload's mpid.
		if (param == 1) {
			meetingPoint = pending;
		} else {
			if (dataUrl != null) {
				meetingPoint = meetingPoints.get(dataUrl.mpid);
			} else if (dataDetails != null) {
				meetingPoint = meetingPoints.get(dataDetails.mpid);
			}
		}
		if (meetingPoint == null) {
			log.error("MeetingPoint is [null]");
			return;
		}
		switch (meetingPoint.getState()) {
			case CREATING:
				switch(param) {
					case 1: // created
						if (dataUrl == null) {
							log.error("Missing [data] to create MeetingPoint");
							return;
						}
						// Creation takes two steps. Here the MeetingPoint is stored under its new
						// mpid and details are requested, but it stays CREATING until the details
						// reply (code 5) sets CREATED and posts the StatusEvent.
						pending = null;
						meetingPoints.put(dataUrl.mpid, meetingPoint);
						meetingPoint.updateUrls(dataUrl);
						meetingPoint.requestDetails();
						break;

					case 3:
						meetingPoint.updateUrls(dataUrl);
						break;

					case 5: // details
						meetingPoint.updateDetails(dataDetails);
						meetingPoint.setState(MeetingPoint.MeetingState.CREATED);
						rtcc.bus.post(new StatusEvent(meetingPoint, MeetingPoint.MeetingState.CREATED));
						break;

					default:
						// no callback for this param implemented
						log.info("Invalid [param] [%s] in status [%s]", MeetingPointDataNames.nameOf(param), meetingPoint.getState());
				}
				break;

			case CREATED:
			case HOSTED:
			case STOPPED:
				switch(param) {
					// Refreshes the URLs and asks for details again. That reply then arrives as
					// code 5 and posts a DetailsEvent instead of a status change.
					case 2:
						meetingPoint.updateUrls(dataUrl);
						meetingPoint.requestDetails();
						break;

					case 3:
						meetingPoint.updateUrls(dataUrl);
						break;

					case 5: // details
						meetingPoint.updateDetails(dataDetails);
						rtcc.bus.post(new DetailsEvent(meetingPoint));
						break;

					case 4: // deleted
						// A deleted MeetingPoint stays in the map, and any later data for it
						// reaches the outer default and is only logged.
						meetingPoint.setState(MeetingPoint.MeetingState.DELETED);
						rtcc.bus.post(new StatusEvent(meetingPoint, MeetingPoint.MeetingState.DELETED));
						break;

					default:
						// no callback for this param implemented
						log.info("Invalid [param] [%s] in status [%s]", MeetingPointDataNames.nameOf(param), meetingPoint.getState());
				}
				break;

			default:
				// no callback for this param implemented
				log.info("Invalid [param] [%s] in status [%s]", MeetingPointDataNames.nameOf(param), meetingPoint.getState());
		}
	}

	/**
	 * Drops every MeetingPoint and any pending creation.
	 */
	void clear() {
		meetingPoints.clear();
		pending = null;
	}
}
