/*
 * Combines a CallBuilder with the Usecase chosen for the call and exposes the resulting settings.
 * Each constructor either takes the Usecase or builds it with Usecase.fromData from the parser and
 * the config. It then derives the media options and CallState once, from the role at that moment.
 * Most getters instead read through, on every call, to the config's resolve methods or to the
 * usecase's participant attributes. Later changes to the shared builder therefore show up there
 * but not in mediaOptions or callState. current() finds the session attached to the running
 * scenario step.
 */
package com.lanmezo.universal.call;

import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.agent.AgentProfile;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.internal.presence.ResponseParser;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;

import net.midanex.sdk.AudioControl;

public class CallSession {

  public CallSession(CallBuilder config, Usecase usecase) {
    this.config = config;
    this.usecase = usecase;
    this.mediaOptions = buildMediaOptions(this.config, this.usecase);
    this.callState = buildCallState(this.config, this.usecase);
  }

  public CallSession(CallBuilder config, ResponseParser parser) {
    this.config = config;
    // The usecase must be assigned before the two build calls below, because both read it.
    this.usecase = Usecase.fromData(parser, this.config);
    this.mediaOptions = buildMediaOptions(this.config, this.usecase);
    this.callState = buildCallState(this.config, this.usecase);
  }

  /**
   * A host gets the LOCAL bar, a guest the MOBILE bar and an attendee the ATTENDEE bar.
   */
  public CallButton[] getButtons() {
    switch (config.getRole()) {
      case HOST:
        return usecase.getButtons(Usecase.Bar.Role.LOCAL);
      case GUEST:
        return usecase.getButtons(Usecase.Bar.Role.MOBILE);
      case ATTENDEE:
        return usecase.getButtons(Usecase.Bar.Role.ATTENDEE);
    }
    return null;
  }

  /**
   * Only a host has a remote bar; guests and attendees get null.
   */
  public CallButton[] getRemoteButtons() {
    switch (config.getRole()) {
      case HOST:
        return usecase.getButtons(Usecase.Bar.Role.REMOTE);
    }
    return null;
  }

  public String getUserId() {
    return config.resolveUserId();
  }

  public Boolean isMuted() {
    return usecase.getParticipantAttributes(config).muted;
  }

  public CallBuilder getConfig() {
    return config;
  }

  public String getReference() {
    return config.resolveReference();
  }

  public boolean isChatTranscript() {
    return config.isChatTranscript();
  }

  public Environment getEnvironment() {
    return config.resolveEnvironment();
  }

  public boolean isScenarioActive() {
    // Any non-null recording on the usecase counts as an active scenario.
    return usecase.getRecording() != null;
  }

  public String getAppId() {
    return config.resolveAppId();
  }

  public String getCaseReportId() {
    return config.resolveCaseReportId();
  }

  public String getGuestReadyToken() {
    GuestReady readiness = config.getGuestReady();
    return readiness != null
        ? readiness.getRtccToken()
        : null;
  }

  /**
   * Checked in order: an ACD guest, then the signed-in host's login, then the call URI, else the
   * case id (the agent a direct guest calls, when the link names no uid). A host with no agent
   * falls through to the call URI.
   */
  public String resolveLink() {
    // Guests routed through automatic call distribution share one external link
    if ((config.getRole() == Role.GUEST) && (usecase.getCallDistribution() == Usecase.CallDistribution.ACD)) {
      return "acd_external";
    }
    if (config.getRole() == Role.HOST) {
      AgentProfile agent = UniversalSdk.getAgentManager().getAgent();
      if (agent != null) {
        return agent.getLogin();
      }
    }
    // Only null counts as missing here, so an empty call URI is returned in preference to the case
    // id.
    return config.getCallUri() != null ? config.getCallUri() : config.getCaseId();
  }

  public Usecase.VideoCapture getVideoCapture() {
    return usecase.getParticipantAttributes(config).videoCapture;
  }

  public Usecase.VideoProfile getVideoProfile() {
    Usecase.VideoProfile fromUsecase = usecase.getParticipantAttributes(config).videoProfile;
    // Falls back to MD when the usecase sets no profile for this participant.
    return (fromUsecase != null) ? fromUsecase : Usecase.VideoProfile.MD;
  }

  public Boolean isCameraEnabled() {
    return usecase.getParticipantAttributes(config).camera;
  }

  public final CallBuilder config;
  /**
   * Shares its simple name with the CallState in this package but is a different class from the
   * internal model, hence the qualified name; it carries the camera source.
   */
  public final com.lanmezo.universal.internal.model.CallState mediaOptions;
  public final CallState callState;
  public final Usecase usecase;

  public enum Role {
    HOST,
    GUEST,
    ATTENDEE
  }

  /**
   * Returns null when there is no scenario, no current step, or a step that does not provide info.
   */
  public static CallSession current() {
    Step step = null;
    Scenario current = UniversalSdk.getScenarioManager().getScenario();
    if (current != null) {
      step = current.getCurrentStep();
    }
    return (step instanceof Step.StepInfoProvider)
        ? ((Step.StepInfoProvider)step).getInfo()
        : null;
  }

  // The camera used locally follows the settings of the other party's role
  private static com.lanmezo.universal.internal.model.CallState buildMediaOptions(
      CallBuilder config,
      Usecase usecase) {
    com.lanmezo.universal.internal.model.CallState mediaOptions = new com.lanmezo.universal.internal.model.CallState();
    Usecase.ParticipantAttributes attributes = null;
    switch (config.getRole()) {
      case HOST:
        attributes = usecase.getGuest();
      break;
      case GUEST:
        attributes = usecase.getAgent();
      break;
      // An attendee gets a fresh options object with no video source set.
      default:
      return mediaOptions;
    }
    Usecase.VideoCapture videoCapture = null;
    if (attributes != null) {
      videoCapture = attributes.videoCapture;
    }
    // Only FRONT and REAR set a source, with REAR mapping to the back camera; any other capture,
    // or none, leaves the default.
    if (videoCapture != null) {
      switch (videoCapture) {
        case FRONT:
        mediaOptions.setVideoSource(AudioControl.CameraSource.FRONT);
        break;
        case REAR:
        mediaOptions.setVideoSource(AudioControl.CameraSource.BACK);
        break;
      }
    }
    return mediaOptions;
  }

  private static CallState buildCallState(
      CallBuilder config,
      Usecase usecase) {
    CallState callState = new CallState();
    // Overwrites the true that the CallState constructor sets.
    callState.usbCameraEnabled = usecase.isEnabledFor(config);
    return callState;
  }
}
