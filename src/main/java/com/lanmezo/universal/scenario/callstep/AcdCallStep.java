/*
 * Places a request in an ACD queue using a group mask and a skill value, and holds it back while
 * the client is offline or unregistered. Status and registration events set or clear a pending
 * flag. Once the flag is set and the client is both connected and registered, execute sends the
 * request again. Queue and ready events only notify the service. A refused request, like any
 * cancel, cancels the ACD request before the base step is cancelled.
 */
package com.lanmezo.universal.scenario.callstep;

import android.util.Log;

import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.call.CallSession;
import com.lanmezo.universal.scenario.Scenario;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;
import net.midanex.sdk.event.acd.AcdQueueEvent;
import net.midanex.sdk.event.acd.AcdReadyEvent;
import net.midanex.sdk.event.presence.RegistrationEvent;
import net.midanex.sdk.eventbus.Subscribe;

public class AcdCallStep extends MeetingPointStep {

	/**
	 * Set from the groups argument and sent as the first argument of the ACD request.
	 */
	private final long mask;
	/**
	 * Set from the skills argument and sent as the second argument of the ACD request.
	 */
	private final long value;

	/**
	 * Set after a network loss or deregistration while no call is active; startIfRegistered
	 * consumes it.
	 */
	private boolean registrationPending;

	AcdCallStep(CallSession call, long groups, long skills) {
		super(call);
		mask = groups;
		value = skills;
	}

	/**
	 * Whichever of the status or registration event arrives last can trigger the request, because
	 * both conditions are checked here. The flag is cleared afterwards, so a repeated event does
	 * not send a second request.
	 */
	private void startIfRegistered() {
		User user = rtcc.user();
		if (registrationPending && rtcc.status() == Rtcc.Status.CONNECTED && user != null && user.getRegistrationState() == User.RegistrationState.REGISTERED) {
			execute();
			registrationPending = false;
		}
	}

	@Override
	protected void onAttach(Scenario scenario) {
		super.onAttach(scenario);
	}

	@Override
	protected void cancel() {
		// Withdraws the queued request on the client before the base step is cancelled.
		rtcc.acd().cancel();
		super.cancel();
	}

	@Subscribe
	public final void onAcdQueueEvent(AcdQueueEvent event) {
		Log.d("AcdRtccCallStep", "onAcdQueueEvent() called with: event = [" + event + "]");
		notifyService();
	}

	@Subscribe
	public final void onAcdReadyEvent(AcdReadyEvent event) {
		Log.d("AcdRtccCallStep", "onAcdReadyEvent() called with: event = [" + event + "]");
		notifyService();
	}

	@Subscribe
	@Override
	public void onRegistrationEvent(RegistrationEvent event) {
		super.onRegistrationEvent(event);
		// ignore while a call is in progress
		if (rtcc.call().getCall() != null) {
			return;
		}
		switch (event.getState()) {
		case REGISTERED:
			startIfRegistered();
			break;
		case NOT_REGISTERED:
			// A later REGISTERED or CONNECTED event then resends the request.
			registrationPending = true;
			break;
		default:
			break;
		}
	}

	@Subscribe
	@Override
	public void onRtccStatus(Rtcc.Status status) {
		super.onRtccStatus(status);
		// ignore while a call is in progress
		if (rtcc.call().getCall() != null) {
			return;
		}
		switch (status) {
		case CONNECTED:
			startIfRegistered();
			break;
		case NETWORK_LOST:
			registrationPending = true;
			break;
		default:
			break;
		}
	}

	@Override
	protected void execute() {
		super.execute();
		// A false result means the request was not placed, and the step is cancelled.
		boolean completed = rtcc.acd().request(mask, value);
		if (!completed) {
			UniversalSdk.getLogger().error("AcdRtccCallStep request error: mask:" + mask + " value:" + value);
			cancel();
		}
	}
}
