/*
 * Registers the device as an agent. It fetches the Firebase instance id, switches the default
 * environment to the one resolved from the call parameters, and sends the agent manager an
 * authorization request carrying the temporary token and the FCM token. Attaching registers the
 * step with the SDK and saves the current default environment; unbinding unregisters the step and
 * restores that environment. Each callback is ignored unless the step is active. Each outcome
 * shows a toast and then succeeds or fails the step.
 */
package com.lanmezo.universal.scenario.callstep;

import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.lanmezo.universal.R;
import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.agent.AgentProfileListener;
import com.lanmezo.universal.agent.AuthorizationRequest;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.call.CallBuilder;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;
import com.lanmezo.universal.util.LazyValue;

import net.midanex.sdk.camera.LeveledLogger;

public class AgentRegistrationStep extends Step implements OnFailureListener, OnSuccessListener<InstanceIdResult>, AgentProfileListener {

	/**
	 * Application context from the SDK, used for toasts and the authorization builder.
	 */
	private final Context context = UniversalSdk.getContext();
	private final CallBuilder params;
	private final String temporaryToken;

	/**
	 * Default environment saved at attach and written back on unbind, undoing the override made in
	 * onSuccess.
	 */
	private Environment previousEnvironment;
	/**
	 * Holder of the SDK default environment: read at attach and overwritten once the instance id
	 * arrives.
	 */
	private LazyValue<Environment> environmentHolder;

	private final static LeveledLogger log = LeveledLogger.getLogger("AgentRegistrationStep");

	private AgentRegistrationStep(String temporaryToken, CallBuilder params) {
		this.params = params;
		this.temporaryToken = temporaryToken;
		this.environmentHolder = UniversalSdk.getSettings().defaultEnvironment();
	}

	@Override
	protected void onAttach(Scenario scenario) {
		UniversalSdk.register(this);
		// Saved before any override so onUnbind can restore it.
		previousEnvironment = environmentHolder.get();
	}

	@Override
	protected void cancel() {
		super.cancel();
	}

	@Override
	protected void onUnbind() {
		UniversalSdk.unregister(this);
		// Undoes the override from onSuccess; if no override happened, this writes back the same
		// value.
		environmentHolder.set(previousEnvironment);
	}

	@Override
	protected void onRun() {
		// The result comes back to this step through onSuccess(InstanceIdResult) or
		// onFailure(Exception).
		Task<InstanceIdResult> task = FirebaseInstanceId.getInstance().getInstanceId();
		task.addOnSuccessListener(this);
		task.addOnFailureListener(this);
	}

	public static AgentRegistrationStep create(String temporaryToken, CallBuilder params) {
		return new AgentRegistrationStep(temporaryToken, params);
	}

	// success handler
	@Override
	public void onSuccess(InstanceIdResult instanceIdResult) {
		// Results are ignored unless hasState(StepState.ACTIVE) accepts them, so late callbacks
		// have no effect.
		if (!hasState(StepState.ACTIVE)) {
			return;
		}
		log.info("Override default environment to [%s]", params.resolveEnvironment());
		// The override stays in place until onUnbind restores the saved value.
		environmentHolder.set(params.resolveEnvironment());
		AuthorizationRequest.AuthorizationRequestBuilder builder = new AuthorizationRequest.AuthorizationRequestBuilder(context);
		// The temporary token is sent together with the FCM token.
		builder.setTemporaryToken(temporaryToken);
		builder.setFcmToken(instanceIdResult.getToken());
		AuthorizationRequest request = builder.build();
		// The agent manager reports back through onSuccess(AgentProfileSuccess) or
		// onFailure(AgentProfileCall).
		UniversalSdk.getAgentManager().register(request, this);
	}

	// failure handler
	@Override
	public void onFailure(Exception e) {
		if (!hasState(StepState.ACTIVE)) {
			return;
		}
		// Without an FCM token the step fails before any registration attempt.
		Toast.makeText(context, R.string.universal_agent_fcm_token_error, Toast.LENGTH_LONG).show();
		failWith();
	}

	@Override
	public void onSuccess(AgentProfileSuccess agentProfileSuccess) {
		if (!hasState(StepState.ACTIVE)) {
			return;
		}
		Toast.makeText(context, R.string.universal_agent_registration_success, Toast.LENGTH_LONG).show();
		succeed();
	}

	@Override
	public void onFailure(AgentProfileCall agentProfileCall) {
		if (!hasState(StepState.ACTIVE)) {
			return;
		}
		Toast.makeText(context, R.string.universal_agent_registration_error, Toast.LENGTH_LONG).show();
		failWith();
	}
}
