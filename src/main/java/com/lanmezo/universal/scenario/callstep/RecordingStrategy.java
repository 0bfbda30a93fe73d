/*
 * Chooses how a call step handles recording. A host strategy is used only when the usecase defines
 * recording with a media type, the session role is HOST and the current agent profile has
 * recording enabled; otherwise a do-nothing strategy is used. The host strategy listens to SDK
 * events between start and stop. When a conference call becomes active, it asks the agent manager
 * to create a recording, and the created recording starts local media capture in the matching
 * mode. A later recording event marks it started through an update, and the end of the conference
 * completes it.
 */
package com.lanmezo.universal.scenario.callstep;

import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.agent.AgentProfile;
import com.lanmezo.universal.agent.Recording;
import com.lanmezo.universal.agent.RecordingListener;
import com.lanmezo.universal.agent.RecordingStartListener;
import com.lanmezo.universal.agent.RecordingStopListener;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.call.CallBuilder;
import com.lanmezo.universal.call.CallSession;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;

import net.midanex.sdk.Call;
import net.midanex.sdk.RecordingModule;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.call.RecordingEvent;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.eventbus.Subscribe;

abstract class RecordingStrategy {

	/**
	 * Example: a HOST session whose usecase records AUDIO, with a recording agent, gets
	 * HostRecordingStrategy. The same setup with a null config has a null role and gets
	 * NoRecordingStrategy.
	 */
	public static RecordingStrategy create(CallStep step) {
		AgentProfile agentProfile = UniversalSdk.getAgentManager().getAgent();
		boolean agentRecording = agentProfile != null && agentProfile.isRecording();
		CallSession info = step.getInfo();
		CallBuilder config = info.getConfig();
		CallSession.Role role = config != null ? config.getRole() : null;
		Usecase.Recording usecaseRecording = info.usecase.getRecording();
		Usecase.Recording.Media media = usecaseRecording != null ? usecaseRecording.getMedia() : null;
		if (usecaseRecording == null || role != CallSession.Role.HOST || media == null || !agentRecording) {
			return new NoRecordingStrategy();
		}
		return new HostRecordingStrategy(step, media, usecaseRecording.isAutoStart());
	}

	public abstract void start(Scenario scenario);

	public abstract void stop();

	static class NoRecordingStrategy extends RecordingStrategy {

		@Override
		public void start(Scenario scenario) {
		}

		@Override
		public void stop() {
		}
	}

	static class HostRecordingStrategy extends RecordingStrategy implements RecordingListener, RecordingStartListener, RecordingStopListener {
		private final CallStep step;
		private final Usecase.Recording.Media media;
		/**
		 * Set once the agent manager creates the recording; while it is null, no update or
		 * completion is sent.
		 */
		private Recording recording;


		private HostRecordingStrategy(CallStep step, Usecase.Recording.Media media, boolean autoStart) {
			this.step = step;
			this.media = media;
		}

		@Override
		public void start(Scenario scenario) {
			// Registering subscribes onCallStatusEvent and onRecordingEvent; stop undoes it.
			UniversalSdk.register(this);
		}

		@Override
		public void stop() {
			UniversalSdk.unregister(this);
		}

		@Override
		public void onSuccess(RecordingSuccess recordingSuccess) {

			Call call = Rtcc.instance().call().getCall();
			// The created recording is dropped if the call is no longer ACTIVE or the step is
			// inactive, so a late reply starts nothing.
			if (call == null || call.getStatus() != Call.CallStatus.ACTIVE || !step.hasState(Step.StepState.ACTIVE)) {
				return;
			}
			recording = recordingSuccess.getRecording();

			RecordingModule.RecordingMode recordingMode = null;
			// Any other media value leaves the mode null.
			switch (media) {
			case AUDIO_AND_VIDEO:
				recordingMode = RecordingModule.RecordingMode.AUDIO_AND_VIDEO;
				break;
			case AUDIO:
				recordingMode = RecordingModule.RecordingMode.AUDIO_ONLY;
				break;
			default:
				break;
			}
			call.getQualityMonitor().getMedia().start("file://" + recordingSuccess.getRecording().getId(), recordingMode);
		}

		@Override
		public void onFailure(RecordingCall recordingCall) {

		}

		@Subscribe
		public void onCallStatusEvent(StatusEvent event) {
			// Status changes of non-conference calls are ignored.
			if (!event.getCall().isConference()) {
				return;
			}
			switch (event.getStatus()) {
			case ACTIVE:
				// The reply arrives in onSuccess(RecordingSuccess).
				UniversalSdk.getAgentManager().createRecording(step.getInfo(), this);
				break;
			case ENDED:
				if (recording != null) {
					// Completion is sent only when a recording was created.
					UniversalSdk.getAgentManager().completeRecording(recording, this);
				}
				break;
			default:
			}
		}

		@Subscribe
		public void onRecordingEvent(RecordingEvent event) {
			// The update is sent only while the stored recording is not yet marked started and the
			// SDK reports that recording is on.
			if (recording != null && !recording.isStarted() && event.isRecording()) {
				UniversalSdk.getAgentManager().updateRecording(recording, this);
			}
		}

		@Override
		public void onFailure(RecordingStartCall recordingCall) {

		}

		@Override
		public void onSuccess(RecordingStartSuccess recordingCall) {
		}

		@Override
		public void onFailure(RecordingStopCall recordingCall) {

		}

		@Override
		public void onSuccess(RecordingStopSuccess recordingCall) {

		}
	}
}
