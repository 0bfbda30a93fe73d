/*
 * Base for steps that wait in a queue for an agent and then join that agent's meeting point.
 * create picks AcdRequestStep when the usecase names an external queue, and otherwise AcdCallStep
 * with the config's groups and skills. Out-of-band data-channel messages drive the flow. An ACD
 * info query is acknowledged and answered with the call payload, and a call request carries the
 * meeting point id to join. Invitations are accepted, options are applied on acceptance and on
 * ringing, and errors cancel the step.
 */
package com.lanmezo.universal.scenario.callstep;

import android.text.TextUtils;

import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.call.CallSession;
import com.lanmezo.universal.internal.model.CallPayload;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.presence.PresenceStatus;

import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;
import net.midanex.sdk.event.meetingpoint.ErrorEvent;
import net.midanex.sdk.event.meetingpoint.RequestEvent;
import net.midanex.sdk.eventbus.Subscribe;

import org.json.JSONObject;

public abstract class MeetingPointStep extends CallStep {
	
	MeetingPointStep(CallSession call) {
		super(call);
	}
	
	static MeetingPointStep create(CallSession call) {
		// A null or empty queue id selects AcdCallStep.
		String queueId = call.usecase.getAttendeeAcdExternal();
		
		if (!TextUtils.isEmpty(queueId)) {
			return new AcdRequestStep(call, queueId);
		}
		long groups = call.config.getAcdGroups();
		long skills = call.config.getAcdSkills();
		
		return new AcdCallStep(call, groups, skills);
	}

	private void joinMeetingPoint(String json) {
		try {
			// Strips the tag, parses the JSON and reads "mpi". Bad JSON or a missing key throws;
			// the catch logs the error and cancels the step.
			String payloadJson = json.substring("@CALL_REQUEST@".length());
			JSONObject jsonObject = new JSONObject(payloadJson);
			String meetingPointId = jsonObject.getString("mpi");
			rtcc.meetingPoint().asAttendee(meetingPointId).join();
		} catch (Exception e) {
			UniversalSdk.getLogger().error(e);
			cancel();
		}
	}

	@Override
	protected final void onUnhandledAction(DataChannelAction action) {
		// nothing
	}

	@Override
	protected void onUnhandledOutOfBand(DataChannelOutOfBandEvent event) {
		byte[] data = event.getData();

		if (data == null) {
			return;
		}

		// Decoded with the platform default charset; payloads with any other tag are ignored.
		String payload = new String(data);

		if (payload.startsWith("@ACD@INFO")) {
			sendAcdInfo(event);
		}
		else if (payload.startsWith("@CALL_REQUEST@")) {
			joinMeetingPoint(payload);
		}
	}

	@Subscribe
	@Override
	public final void onCallStatusEvent(StatusEvent event) {
		super.onCallStatusEvent(event);
		switch (event.getStatus()) {
		case RINGING:
			// Call options are applied once the call rings; other statuses reach only the base
			// handler.
			applyCallOptions(event.getCall());
			break;
		default:
		}
	}

	@Subscribe
	public void onMeetingPointErrorEvent(ErrorEvent event) {
		UniversalSdk.getLogger().error(event.getError());
		cancel();
	}

	@Subscribe
	public void onMeetingPointRequestEvent(RequestEvent event) {

		// An invitation's sender, when present, is accepted on the meeting point before the
		// options are applied.
		switch (event.getType()) {
		case INVITE:
			String senderId = event.getSenderId();
			if (senderId != null) {
				event.getMeetingPoint().accept(senderId);
			}
			// falls through: an invitation is handled like an acceptance
		case ACCEPT:
			applyMeetingOptions(event.getMeetingPoint());
			break;
		default:
			break;
		}
	}

	@Override
	protected void execute() {
		// Both subclasses call this through super.execute before sending their request. Presence
		// is sent as the enum ordinal, so reordering PresenceStatus changes the value sent.
		rtcc.presence().setPresence(PresenceStatus.ONLINE.ordinal());
	}
	
	private void sendAcdInfo(DataChannelOutOfBandEvent event) {
		// The event is acknowledged even when no reply can be sent.
		event.ack(event.getType());

		String recipientId = event.getSenderUid();

		if (TextUtils.isEmpty(recipientId)) {
			return;
		}
		
		String json = new CallPayload(UniversalSdk.getContext(), getInfo()).serialize();
		String message = "@ACD@INFO" + json;
		// The reply repeats the tag followed by the serialized call payload, encoded with the
		// default charset, and goes only to the sender's uid.
		rtcc.dataChannel().sendToUid(message.getBytes(), 0, recipientId);
	}
}
