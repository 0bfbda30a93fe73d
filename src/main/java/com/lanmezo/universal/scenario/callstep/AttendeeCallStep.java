/*
 * A call step that joins a meeting point as an attendee when it executes; its factory returns no
 * step when the config lacks an id. Meeting point errors cancel the step, and an accepted request
 * applies the meeting options to that meeting point.
 */
package com.lanmezo.universal.scenario.callstep;

import android.util.Log;

import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.call.CallSession;

import net.midanex.sdk.event.meetingpoint.ErrorEvent;
import net.midanex.sdk.event.meetingpoint.RequestEvent;
import net.midanex.sdk.eventbus.Subscribe;

/**
 * Joins a fixed meeting point named by the config's meeting point id.
 */
public class AttendeeCallStep extends CallStep {

	/**
	 * Set once at creation; it may be empty but never null.
	 */
	private final String meetingPointId;

	private AttendeeCallStep(CallSession call, String meetingPointId) {
		super(call);
		this.meetingPointId = meetingPointId;
	}

	static AttendeeCallStep create(CallSession call) {
		String meetingPointId = call.config.getMeetingPointId();
		// A null id yields no step; an empty id is still accepted.
		if (meetingPointId == null) {
			// Callers must handle a null step.
			return null;
		}
		return new AttendeeCallStep(call, meetingPointId);
	}

	@Subscribe
	public void onMeetingPointErrorEvent(ErrorEvent event) {
		UniversalSdk.getLogger().error("onMeetingPointErrorEvent");
		// Any meeting point error ends the step, whatever it contains.
		cancel();
	}

	@Subscribe
	public void onMeetingPointRequestEvent(RequestEvent event) {

		switch (event.getType()) {
		case ACCEPT:
			applyMeetingOptions(event.getMeetingPoint());
			break;
		default:
			break;
		}
	}

	@Override
	protected void execute() {
		Log.d("AttendeeCallStep", "execute() called");
		// The outcome arrives as an ErrorEvent or RequestEvent on the subscribed handlers.
		rtcc.meetingPoint().asAttendee(meetingPointId).join();
	}
}
