package com.lanmezo.universal.internal.report;

import android.location.Location;

import c.b.a.g;

import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.call.CallSession;

import net.midanex.sdk.Call;
import net.midanex.sdk.User;

/**
 * Report payload holding one Data. Static factories fix the state and fill the fields that state
 * needs. Instance methods add consent and location to whichever participants are already set, so
 * call them after those participants exist.
 */
class CaseReport {

	@g(name = "case-report")
	final Data data;

	CaseReport(Data.State state) {
		data = new Data(state);
	}

	static CaseReport newAgentReferenceFetched() {
		return new CaseReport(Data.State.AGENT_REFERENCE_FETCHED);
	}

	static CaseReport withAttendeeInvitation(CallSession callSession) {
		// The invitation goes on the top-level field. The attendee carries only the url, and the
		// state is GUEST_REFERENCE_FETCHED, not an attendee state.
		CaseReport report = newGuestReferenceFetched();
		report.data.invitation = callSession.config.getInvitation();

		report.data.attendee = new Data.Participant2.Attendee();
		report.data.attendee.url = callSession.config.getUrl();

		return report;
	}

	static CaseReport newAgentCallAccepted() {
		return new CaseReport(Data.State.AGENT_CALL_ACCEPTED);
	}

	static CaseReport newAgentCallDeclined() {
		return new CaseReport(Data.State.AGENT_CALL_DECLINED);
	}

	private static CaseReport newGuestReferenceFetched() {
		return new CaseReport(Data.State.GUEST_REFERENCE_FETCHED);
	}

	/**
	 * Replaces any existing host object, discarding its sid, actions, consent and locations.
	 */
	CaseReport withHost() {
		data.host = new Data.Participant2();
		return this;
	}

	/**
	 * Replaces any existing guest object, with the same loss as withHost.
	 */
	CaseReport withGuest() {
		data.guest = new Data.Participant2();
		return this;
	}

	static CaseReport withGuestAction(String name, String value) {
		CaseReport report = new CaseReport(Data.State.ACTION);
		report.data.guest = setAction(new Data.Participant2(), name, value);
		return report;
	}

	static CaseReport fromGuestRequest(CallSession callSession) {
		// Produces exactly the same report as fromGuestReference.
		return fromGuestReference(callSession);
	}

	static CaseReport attendeeLeft(CallSession callSession) {
		CaseReport report = new CaseReport(Data.State.ATTENDEE_LEFT);

		report.data.attendee = new Data.Participant2.Attendee();
		report.data.attendee.invitation = callSession.config.getInvitation();

		return report;
	}

	/**
	 * Replaces any existing attendee, so an earlier sid or action is lost.
	 */
	CaseReport withAttendeeInvitation(Integer invitation) {
		data.attendee = new Data.Participant2.Attendee();
		data.attendee.invitation = invitation;
		return this;
	}

	static CaseReport withHostAction(String name, String value) {
		CaseReport report = new CaseReport(Data.State.ACTION);
		report.data.host = setAction(new Data.Participant2(), name, value);
		return report;
	}

	static CaseReport fromGuestReference(CallSession callSession) {
		CaseReport report = newGuestReferenceFetched();

		Usecase usecase = callSession.usecase;
		// Product, language and location stay null when the matching usecase part is null.
		// Otherwise the id is cast to int.
		report.data.usecase = usecase.parseId();
		report.data.product = usecase.dataSource != null ? (int) usecase.dataSource.id : null;
		report.data.language = usecase.options != null ? (int) usecase.options.id : null;
		report.data.location = usecase.extras != null ? (int) usecase.extras.id : null;
		report.data.reference = callSession.getCodeText();

		report.data.guest = new Data.Participant2();
		report.data.guest.url = callSession.config.getUrl();

		return report;
	}

	static CaseReport guestReadyNotification() {
		return new CaseReport(Data.State.GUEST_READY_NOTIFICATION);
	}

	static CaseReport withAttendeeAction(String name, String value, int invitation) {
		CaseReport report = new CaseReport(Data.State.ACTION);
		report.data.attendee = setAction(new Data.Participant2.Attendee(), name, value);
		report.data.attendee.invitation = invitation;
		return report;
	}

	// Gives the participant a single name/value action.
	private static <U extends Data.Participant2> U setAction(U participant, String key, String value) {
		// Always a one-element array that overwrites any previous actions.
		participant.action = new Data.Participant2.ActionParam[]{
			new Data.Participant2.ActionParam(key, value),
		};
		return participant;
	}

	static class Data {

		@g(name = "id")
		String id;
		@g(name = "usecase")
		Integer usecase;
		@g(name = "product")
		Integer product;
		@g(name = "language")
		Integer language;
		@g(name = "location")
		Integer location;
		@g(name = "reference")
		String reference;

		@g(name = "pincode")
		Pincode pincode;
		@g(name = "display_consent")
		Boolean showConsent;
		@g(name = "consent")
		Integer consent;
		@g(name = "invitation")
		Integer invitation;
		@g(name = "chat-message")
		String message;
		@g(name = "call")
		String call;
		@g(name = "host")
		Participant2 host;
		@g(name = "guest")
		Participant2 guest;
		@g(name = "reason")
		Reason reason;
		@g(name = "attendee")
		Participant2.Attendee attendee;
		@g(name = "state")
		final State state;

		/**
		 * Only state is set here. Every other field starts null until a factory or builder fills
		 * it.
		 */
		Data(State state) {
			this.state = state;
		}

		enum Reason {

			@g(name = "localHangup")
			LOCAL,
			@g(name = "remoteHangup")
			REMOTE,
			@g(name = "guest-network-issue")
			DEAD_PARTY,
			@g(name = "canceled")
			CANCELED,

		}

		enum State {

			@g(name = "pincode-created")
			PINCODE_CREATED,
			@g(name = "pincode-resent")
			PINCODE_RESENT,
			@g(name = "pincode-deleted")
			PINCODE_DELETED,
			@g(name = "agent-mobileapp")
			AGENT_REFERENCE_FETCHED,
			@g(name = "guest-mobileapp")
			GUEST_REFERENCE_FETCHED,
			@g(name = "received-notification")
			GUEST_READY_NOTIFICATION,
			@g(name = "host-connected")
			HOST_CONNECTED,
			@g(name = "guest-connected")
			GUEST_CONNECTED,
			@g(name = "attendee-connected")
			ATTENDEE_CONNECTED,
			@g(name = "call-accepted")
			AGENT_CALL_ACCEPTED,
			@g(name = "call-declined")
			AGENT_CALL_DECLINED,
			@g(name = "call-started")
			CALL_STARTED,
			@g(name = "attendee-joined")
			ATTENDEE_JOINED,
			@g(name = "action-pushed")
			ACTION,
			@g(name = "call-terminated")
			CALL_TERMINATED,
			@g(name = "attendee-left")
			ATTENDEE_LEFT,
			@g(name = "chat-message-sent")
			CHAT_MESSAGE_SENT,
			@g(name = "consent-accepted")
			CONSENT_ACCEPTED,
			@g(name = "consent-denied")
			CONSENT_DENIED,
			@g(name = "gps-sent")
			USER_LOCATION,

			;

			/**
			 * Gives a report that holds only this state.
			 */
			public CaseReport toCaseReport() {
				return new CaseReport(this);
			}

		}

		static class Participant2 {

			@g(name = "sid")
			String sid;
			@g(name = "actions")
			ActionParam[] action;
			@g(name = "gps")
			GeoPoint[] locations;
			@g(name = "consent")
			Integer consent;
			@g(name = "url")
			String url;

			static class GeoPoint {

				@g(name = "latitude")
				double latitude;
				@g(name = "longitude")
				double longitude;
				@g(name = "accuracy")
				int accuracy;

				public GeoPoint(double latitude, double longitude, float accuracy) {
					this.latitude = latitude;
					this.longitude = longitude;
					// Rounded to the nearest int, so 12.5f becomes 13 and 12.4f becomes 12.
					this.accuracy = Math.round(accuracy);
				}
			}

			static class Attendee extends Participant2 {

				@g(name = "invitation")
				Integer invitation;

			}

			static class ActionParam {

				@g(name = "name")
				String key;
				@g(name = "value")
				String value;

				ActionParam(String key, String value) {
					this.key = key;
					this.value = value;
				}

			}

		}

		static class Pincode {

			@g(name = "notification")
			Notification notification;
			@g(name = "value")
			String value;

			Pincode(String value) {
				this.value = value;
			}

			static class Notification {

				@g(name = "media")
				Media media;
				@g(name = "contact")
				String contact;

				enum Media {

					@g(name = "sms")
					SMS,
					@g(name = "email")
					EMAIL,
					@g(name = "url")
					URL,
					@g(name = "code")
					CODE,

				}

			}

		}

	}

	static CaseReport fromPincodeRequest(CallSession callSession) {
		CaseReport report = newGuestReferenceFetched();

		Usecase usecase = callSession.usecase;
		report.data.usecase = usecase.parseId();
		report.data.reference = callSession.getCodeText();
		// Unlike fromGuestReference, this fills pincode and leaves product, language and location
		// null.
		report.data.pincode = new Data.Pincode(callSession.config.getPincode());
		report.data.guest = new Data.Participant2();
		report.data.guest.url = callSession.config.getUrl();

		return report;
	}

	static CaseReport guestConnected(User guest) {
		CaseReport report = new CaseReport(Data.State.GUEST_CONNECTED);
		report.data.guest = new Data.Participant2();
		report.data.guest.sid = guest.getSid();
		return report;
	}

	static CaseReport hostConnected(User host) {
		CaseReport report = new CaseReport(Data.State.HOST_CONNECTED);
		report.data.host = new Data.Participant2();
		report.data.host.sid = host.getSid();
		return report;
	}

	static CaseReport callTerminatedWithReason(Call.EndReason reason) {
		CaseReport report = new CaseReport(Data.State.CALL_TERMINATED);
		// A null reason counts as UNEXPECTED. Only LOCAL is kept, and every other reason,
		// DEAD_PARTY included, is reported as REMOTE.
		switch (reason != null ? reason : Call.EndReason.UNEXPECTED) {
			case LOCAL:
				report.data.reason = Data.Reason.LOCAL;
				break;
			default:
				report.data.reason = Data.Reason.REMOTE;
				break;
		}
		return report;
	}

	static CaseReport attendeeConnected(CallSession callSession, User attendee) {
		CaseReport report = new CaseReport(Data.State.ATTENDEE_CONNECTED);
		report.data.attendee = new Data.Participant2.Attendee();
		report.data.attendee.sid = attendee.getSid();
		report.data.attendee.invitation = callSession.config.getInvitation();
		return report;
	}

	static CaseReport callStarted(Call call) {
		CaseReport report = new CaseReport(Data.State.CALL_STARTED);
		report.data.call = call.getSipId();
		return report;
	}

	static CaseReport attendeeJoined(CallSession callSession, Call call) {
		CaseReport report = new CaseReport(Data.State.ATTENDEE_JOINED);
		report.data.call = call.getSipId();
		report.data.attendee = new Data.Participant2.Attendee();
		report.data.attendee.invitation = callSession.config.getInvitation();
		return report;
	}

	static CaseReport callTerminated(Call.EndReason reason) {
		CaseReport report = new CaseReport(Data.State.CALL_TERMINATED);
		// Same as callTerminatedWithReason except that DEAD_PARTY is kept as its own reason.
		switch (reason != null ? reason : Call.EndReason.UNEXPECTED) {
			case LOCAL:
				report.data.reason = Data.Reason.LOCAL;
				break;
			case DEAD_PARTY:
				report.data.reason = Data.Reason.DEAD_PARTY;
				break;
			default:
				report.data.reason = Data.Reason.REMOTE;
				break;
		}
		return report;
	}

	static CaseReport chatMessageSent(String message) {
		CaseReport report = new CaseReport(Data.State.CHAT_MESSAGE_SENT);
		report.data.message = message;
		return report;
	}

	/**
	 * Applies only to participants that are already set. If none are set, the report is unchanged.
	 */
	public CaseReport withConsent(int consent) {
		if (data.host != null) {
			data.host.consent = consent;
		}
		if (data.guest != null) {
			data.guest.consent = consent;
		}
		if (data.attendee != null) {
			data.attendee.consent = consent;
		}
		return this;
	}

	public CaseReport withLocation(Location location) {
		// location must not be null. One shared array goes to every participant that is present,
		// and absent participants get nothing.
		Data.Participant2.GeoPoint[] locations = {
			new Data.Participant2.GeoPoint(
				location.getLatitude(),
				location.getLongitude(),
				location.getAccuracy()),
		};
		if (data.host != null) {
			data.host.locations = locations;
		}
		if (data.guest != null) {
			data.guest.locations = locations;
		}
		if (data.attendee != null) {
			data.attendee.locations = locations;
		}
		return this;
	}

}
