/*
 * Handles a guest-ready message on the agent side. create builds host call parameters only when an
 * access code is stored and the message matches it. When run, the step fails if there is no
 * network or no agent profile; otherwise it binds the scenario service. Once the service is bound
 * it fetches the usecase by id. A fetched usecase succeeds into a consent step for a new call
 * session, while a failed fetch unbinds the service and cancels the step.
 */
package com.lanmezo.universal.scenario.callstep;

import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.agent.Code;
import com.lanmezo.universal.agent.UsecaseListener;
import com.lanmezo.universal.call.CallBuilder;
import com.lanmezo.universal.call.CallSession;
import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.ScenarioService;
import com.lanmezo.universal.scenario.Step;

public class GuestReadyStep extends Step implements UsecaseListener {
	/**
	 * Host role, access code and guest-ready message, combined later with the fetched usecase into
	 * a CallSession.
	 */
	final CallBuilder params;
	private final String usecaseId;


	private GuestReadyStep(CallBuilder params, String usecaseId) {
		this.params = params;
		this.usecaseId = usecaseId;
	}

	public static GuestReadyStep create(GuestReady guestReady) {
		Code code = UniversalSdk.getAgentManager().getCode();
		if (code == null) {
			return null;
		}
		if (!guestReady.matchesCode(code)) {
			return null;
		}

		CallBuilder builder = new CallBuilder();
		builder.setRole(CallSession.Role.HOST);
		builder.setAccessCode(code);
		builder.setGuestReady(guestReady);

		// The usecase id is kept as text for fetchUsecase.
		return new GuestReadyStep(builder, String.valueOf(guestReady.getUsecaseId()));
	}

	@Override
	protected void onAttach(Scenario scenario) {

	}

	@Override
	protected void onRun() {
		if (!checkNetwork()) {
			failWith();
			return;
		}
		if (UniversalSdk.getAgentManager().getAgent() == null) {
			failWith();
			return;
		}

		// The usecase fetch waits for onServiceBound.
		bindService();
	}

	@Override
	public void onServiceBound(ScenarioService boundService) {
		super.onServiceBound(boundService);
		UniversalSdk.getAgentManager().fetchUsecase(usecaseId, this);
	}

	@Override
	protected void onUnbind() {

	}

	@Override
	public void onSuccess(UsecaseListener.UsecaseSuccess usecaseSuccess) {
		Step callStep = ConsentStep.createConsentStep(new CallSession(params, usecaseSuccess.getUsecase()));
		// The consent step is passed on to succeed together with this step's success.
		succeed(callStep);
	}

	@Override
	public void onFailure(UsecaseCall usecaseCall) {
		unbindService();
		// Unlike the checks in onRun, a failed fetch cancels the step rather than failing it.
		cancel();
	}
}
