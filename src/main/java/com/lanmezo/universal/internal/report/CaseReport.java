/*
 * Builds the JSON body of a case report: one object under "case-report" whose state names the
 * event, plus the fields that event needs. Each static factory creates a Data with a fixed State
 * and copies values from a CallSession, a User or a Call. Instance methods such as withHost,
 * withGuest, withAttendee, withConsent and withLocation then add to that report and return it, so
 * the calls can be chained. withConsent and withLocation write only into participants that already
 * exist, so they must come after the call that creates the participant. CaseReportApi sends the
 * finished report.
 */
package com.lanmezo.universal.internal.report;

import android.location.Location;

import com.squareup.moshi.Json;

import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.call.CallSession;

import net.midanex.sdk.Call;
import net.midanex.sdk.User;

class CaseReport {

	/**
	 * Every field of the report sits inside this one nested object, so the JSON has the form
	 * {"case-report": {...}}.
	 */
	@Json(name = "case-report")
	final Data data;

	CaseReport(Data.State state) {
		data = new Data(state);
	}

	/**
	 * Sets only the state; host details are added afterwards with withHost.
	 */
	static CaseReport fromHost() {
		return new CaseReport(Data.State.AGENT_REFERENCE_FETCHED);
	}

	/**
	 * Uses the GUEST_REFERENCE_FETCHED state. The invitation id goes in the top-level invitation
	 * field here, while attendeeLeft, attendeeConnected and attendeeJoined put it inside the
	 * attendee object.
	 */
	static CaseReport withAttendeeInvitation(CallSession callSession) {
		CaseReport report = newGuestReferenceFetched();
		report.data.invitation = callSession.config.getInvitationId();

		report.data.attendee = new Data.Participant.Attendee();
		report.data.attendee.url = callSession.config.getUrl();

		return report;
	}

	static CaseReport callAccepted() {
		return new CaseReport(Data.State.AGENT_CALL_ACCEPTED);
	}

	static CaseReport callDeclined() {
		return new CaseReport(Data.State.AGENT_CALL_DECLINED);
	}

	private static CaseReport newGuestReferenceFetched() {
		return new CaseReport(Data.State.GUEST_REFERENCE_FETCHED);
	}

	/**
	 * Replaces any host already set, which would discard consent or locations added earlier, so
	 * call this before withConsent or withLocation.
	 */
	CaseReport withHost() {
		data.host = new Data.Participant();
		return this;
	}

	CaseReport withGuest() {
		data.guest = new Data.Participant();
		return this;
	}

	/**
	 * Action reports carry one name/value pair under the participant who acted; withHostAction and
	 * withAttendeeAction build the same shape for the other roles.
	 */
	static CaseReport withGuestAction(String name, String value) {
		CaseReport report = new CaseReport(Data.State.ACTION);
		report.data.guest = setAction(new Data.Participant(), name, value);
		return report;
	}

	/**
	 * Gives exactly the same report as fromGuestReference.
	 */
	static CaseReport fromGuestRequest(CallSession callSession) {
		return fromGuestReference(callSession);
	}

	static CaseReport attendeeLeft(CallSession callSession) {
		CaseReport report = new CaseReport(Data.State.ATTENDEE_LEFT);

		report.data.attendee = new Data.Participant.Attendee();
		report.data.attendee.invitation = callSession.config.getInvitationId();

		return report;
	}

	/**
	 * The invitation may be null, and any attendee already set is replaced.
	 */
	CaseReport withAttendee(Integer invitation) {
		data.attendee = new Data.Participant.Attendee();
		data.attendee.invitation = invitation;
		return this;
	}

	static CaseReport withHostAction(String name, String value) {
		CaseReport report = new CaseReport(Data.State.ACTION);
		report.data.host = setAction(new Data.Participant(), name, value);
		return report;
	}

	/**
	 * Each optional usecase part is copied as its id cast to int, or null when that part is
	 * missing. For example, a dataSource with id 7 gives product 7, and null options give a null
	 * language.
	 */
	static CaseReport fromGuestReference(CallSession callSession) {
		CaseReport report = newGuestReferenceFetched();

		Usecase usecase = callSession.usecase;
		report.data.usecase = usecase.parseId();
		report.data.product = usecase.dataSource != null ? (int) usecase.dataSource.id : null;
		report.data.language = usecase.options != null ? (int) usecase.options.id : null;
		report.data.location = usecase.extras != null ? (int) usecase.extras.id : null;
		report.data.reference = callSession.getReference();

		report.data.guest = new Data.Participant();
		report.data.guest.url = callSession.config.getUrl();

		return report;
	}

	static CaseReport guestReadyNotification() {
		return new CaseReport(Data.State.GUEST_READY_NOTIFICATION);
	}

	static CaseReport withAttendeeAction(String name, String value, int invitation) {
		CaseReport report = new CaseReport(Data.State.ACTION);
		report.data.attendee = setAction(new Data.Participant.Attendee(), name, value);
		report.data.attendee.invitation = invitation;
		return report;
	}

	// Gives the participant a single name/value action.
	private static <U extends Data.Participant> U setAction(U participant, String key, String value) {
		participant.actions = new Data.Participant.ActionParam[]{
			new Data.Participant.ActionParam(key, value),
		};
		return participant;
	}

	/**
	 * Only state is final and fixed at construction; every other field starts null and is filled
	 * in by the CaseReport builders.
	 */
	static class Data {

		@Json(name = "id")
		String id;
		@Json(name = "usecase")
		Integer usecase;
		@Json(name = "product")
		Integer product;
		@Json(name = "language")
		Integer language;
		@Json(name = "location")
		Integer location;
		@Json(name = "reference")
		String reference;

		@Json(name = "pincode")
		Pincode pincode;
		@Json(name = "display_consent")
		Boolean showConsent;
		@Json(name = "consent")
		Integer consent;
		@Json(name = "invitation")
		Integer invitation;
		@Json(name = "chat-message")
		String message;
		@Json(name = "call")
		String call;
		@Json(name = "host")
		Participant host;
		@Json(name = "guest")
		Participant guest;
		@Json(name = "reason")
		Reason reason;
		@Json(name = "attendee")
		Participant.Attendee attendee;
		@Json(name = "state")
		final State state;

		Data(State state) {
			this.state = state;
		}

		enum Reason {

			@Json(name = "localHangup")
			LOCAL,
			@Json(name = "remoteHangup")
			REMOTE,
			@Json(name = "guest-network-issue")
			DEAD_PARTY,
			@Json(name = "canceled")
			CANCELED,

		}

		enum State {

			@Json(name = "pincode-created")
			PINCODE_CREATED,
			@Json(name = "pincode-resent")
			PINCODE_RESENT,
			@Json(name = "pincode-deleted")
			PINCODE_DELETED,
			@Json(name = "agent-mobileapp")
			AGENT_REFERENCE_FETCHED,
			@Json(name = "guest-mobileapp")
			GUEST_REFERENCE_FETCHED,
			@Json(name = "received-notification")
			GUEST_READY_NOTIFICATION,
			@Json(name = "host-connected")
			HOST_CONNECTED,
			@Json(name = "guest-connected")
			GUEST_CONNECTED,
			@Json(name = "attendee-connected")
			ATTENDEE_CONNECTED,
			@Json(name = "call-accepted")
			AGENT_CALL_ACCEPTED,
			@Json(name = "call-declined")
			AGENT_CALL_DECLINED,
			@Json(name = "call-started")
			CALL_STARTED,
			@Json(name = "attendee-joined")
			ATTENDEE_JOINED,
			@Json(name = "action-pushed")
			ACTION,
			@Json(name = "call-terminated")
			CALL_TERMINATED,
			@Json(name = "attendee-left")
			ATTENDEE_LEFT,
			@Json(name = "chat-message-sent")
			CHAT_MESSAGE_SENT,
			@Json(name = "consent-accepted")
			CONSENT_ACCEPTED,
			@Json(name = "consent-denied")
			CONSENT_DENIED,
			@Json(name = "gps-sent")
			USER_LOCATION,

			;

			/**
			 * Gives a report with only the state set, for events that need no other field.
			 */
			public CaseReport toCaseReport() {
				return new CaseReport(this);
			}

		}

		static class Participant {

			@Json(name = "sid")
			String sid;
			@Json(name = "actions")
			ActionParam[] actions;
			@Json(name = "gps")
			GeoPoint[] locations;
			@Json(name = "consent")
			Integer consent;
			@Json(name = "url")
			String url;

			static class GeoPoint {

				@Json(name = "latitude")
				double latitude;
				@Json(name = "longitude")
				double longitude;
				@Json(name = "accuracy")
				int accuracy;

				/**
				 * Accuracy is rounded to a whole number with Math.round, so 12.6 becomes 13 and
				 * 12.4 becomes 12.
				 */
				public GeoPoint(double latitude, double longitude, float accuracy) {
					this.latitude = latitude;
					this.longitude = longitude;
					this.accuracy = Math.round(accuracy);
				}
			}

			/**
			 * Adds the invitation id, which identifies which invited attendee the report is about.
			 */
			static class Attendee extends Participant {

				@Json(name = "invitation")
				Integer invitation;

			}

			static class ActionParam {

				@Json(name = "name")
				String key;
				@Json(name = "value")
				String value;

				ActionParam(String key, String value) {
					this.key = key;
					this.value = value;
				}

			}

		}

		static class Pincode {

			@Json(name = "notification")
			Notification notification;
			@Json(name = "value")
			String value;

			/**
			 * The notification stays null, so only the code value is sent.
			 */
			Pincode(String value) {
				this.value = value;
			}

			static class Notification {

				@Json(name = "media")
				Media media;
				@Json(name = "contact")
				String contact;

				enum Media {

					@Json(name = "sms")
					SMS,
					@Json(name = "email")
					EMAIL,
					@Json(name = "url")
					URL,
					@Json(name = "code")
					CODE,

				}

			}

		}

	}

	/**
	 * Unlike fromGuestReference, this sends the host code as the pincode value and leaves product,
	 * language and location unset.
	 */
	static CaseReport fromPincodeRequest(CallSession callSession) {
		CaseReport report = newGuestReferenceFetched();

		Usecase usecase = callSession.usecase;
		report.data.usecase = usecase.parseId();
		report.data.reference = callSession.getReference();
		report.data.pincode = new Data.Pincode(callSession.config.getHostCode());
		report.data.guest = new Data.Participant();
		report.data.guest.url = callSession.config.getUrl();

		return report;
	}

	static CaseReport guestConnected(User guest) {
		CaseReport report = new CaseReport(Data.State.GUEST_CONNECTED);
		report.data.guest = new Data.Participant();
		report.data.guest.sid = guest.getSid();
		return report;
	}

	static CaseReport hostConnected(User host) {
		CaseReport report = new CaseReport(Data.State.HOST_CONNECTED);
		report.data.host = new Data.Participant();
		report.data.host.sid = host.getSid();
		return report;
	}

	/**
	 * A null reason is treated as UNEXPECTED and falls to the default. Only LOCAL maps to
	 * localHangup; every other reason, DEAD_PARTY included, maps to remoteHangup.
	 */
	static CaseReport callTerminatedWithReason(Call.EndReason reason) {
		CaseReport report = new CaseReport(Data.State.CALL_TERMINATED);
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
		report.data.attendee = new Data.Participant.Attendee();
		report.data.attendee.sid = attendee.getSid();
		report.data.attendee.invitation = callSession.config.getInvitationId();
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
		report.data.attendee = new Data.Participant.Attendee();
		report.data.attendee.invitation = callSession.config.getInvitationId();
		return report;
	}

	/**
	 * Like callTerminatedWithReason, except that DEAD_PARTY keeps its own value and is sent as
	 * guest-network-issue.
	 */
	static CaseReport callTerminated(Call.EndReason reason) {
		CaseReport report = new CaseReport(Data.State.CALL_TERMINATED);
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
	 * Sets consent on each participant already present. For example, withGuest().withConsent(1)
	 * sets guest.consent and leaves host and attendee null. The top-level consent field is not
	 * touched.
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

	/**
	 * One GeoPoint array is built and the same array is shared by every participant present. The
	 * location is dereferenced directly, so it must not be null.
	 */
	public CaseReport withLocation(Location location) {
		Data.Participant.GeoPoint[] locations = {
			new Data.Participant.GeoPoint(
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
