/*
 * Asks the guest request manager to create an agent request on an external queue, then tracks that
 * request. Request details can come from the manager callback or from an out-of-band data-channel
 * message tagged as an incoming request. Either way they become a request object, which is posted
 * on the event bus while it is pending; any other status cancels the step. Cancelling withdraws
 * the stored request through the manager before the base cancel.
 */
package com.lanmezo.universal.scenario.callstep;

import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.call.CallSession;
import com.lanmezo.universal.call.JsonHelper;
import com.lanmezo.universal.guest.AgentRequestResponse;
import com.lanmezo.universal.guest.GuestRequestManager;
import com.lanmezo.universal.guest.HttpAcdRequest;
import com.lanmezo.universal.scenario.Scenario;

import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;

public class AcdRequestStep extends MeetingPointStep implements GuestRequestManager.AcdCallback, GuestRequestManager.AgentRequestListener {
	/**
	 * External queue id taken from the usecase; MeetingPointStep.create picks this step only when
	 * it is non-empty.
	 */
	private final String queueId;

	AcdRequestStep(CallSession session, String queueId) {
		super(session);
		this.queueId = queueId;
	}

	@Override
	public void onCreated(AgentRequestResponse.AgentRequestDetails details) {
		handleAcdRequest(details);
	}

	@Override
	public void onFailure() {

	}

	@Override
	protected void onAttach(Scenario scenario) {
		super.onAttach(scenario);
	}

	/**
	 * Latest request built from created or incoming details; null before creation and after
	 * cancel.
	 */
	private HttpAcdRequest acdRequest;

	@Override
	public void onFailed() {
		UniversalSdk.getLogger().error("onRequestAgentError");
		// A failed request ends the step.
		cancel();
	}

	@Override
	public void onSuccess() {

	}

	@Override
	protected void cancel() {
		HttpAcdRequest request = acdRequest;

		// Only a stored request is withdrawn, and the field is cleared afterwards.
		if (request != null) {
			UniversalSdk.getGuestRequestManager().cancelRequest(getInfo(), request, this);
			acdRequest = null;
		}

		super.cancel();
	}

	@Override
	protected void execute() {
		super.execute();
		// The outcome comes back through this step's callback methods.
		UniversalSdk.getGuestRequestManager().createRequest(getInfo(), queueId, this);
	}

	public HttpAcdRequest getRequest() {
		return acdRequest;
	}

	private void handleAcdRequest(AgentRequestResponse.AgentRequestDetails details) {
		// Each call replaces the stored request, so an incoming request overrides the one from
		// onCreated.
		acdRequest = new HttpAcdRequest(details.id, details.partner, details.estimatedTime, details.status);

		// Since the request is already stored, this cancel withdraws it as well.
		if (!acdRequest.isPending()) {
			cancel();
			return;
		}
		rtcc.bus().post(acdRequest);
	}

	@Override
	protected void onUnhandledOutOfBand(DataChannelOutOfBandEvent event) {
		// The base handles the ACD info and call-request tags first; this step also reads
		// incoming-request payloads.
		super.onUnhandledOutOfBand(event);

		byte[] data = event.getData();

		if (data == null) {
			return;
		}

		String payload = new String(data);

		if (payload.startsWith("@INCOMING_REQUEST@")) {
			// The JSON follows the tag; a null parse result is ignored.
			String json = payload.substring("@INCOMING_REQUEST@".length());
			AgentRequestResponse.AgentRequestDetails details = JsonHelper.fromJson(AgentRequestResponse.AgentRequestDetails.class, json);
			if (details != null) {
				handleAcdRequest(details);
			}
		}
	}

}
