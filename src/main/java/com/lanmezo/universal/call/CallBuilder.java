/*
 * Collects the settings for one call through chained setters and resolves some of them at read
 * time. Most getters return the raw fields. The resolve* methods and isChatTranscript call agent()
 * on every read, so for a HOST with a signed-in agent the agent's environment, app id, user id,
 * chat transcript flag and timeout replace the builder's. Reference and case report id come from
 * an access code or GuestReady message instead, whatever the role. Because nothing is cached,
 * changing the role or the signed-in agent later changes what later reads return.
 */
package com.lanmezo.universal.call;

import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.agent.AgentProfile;
import com.lanmezo.universal.agent.Code;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.fcm.messages.GuestReady;

/**
 * Fluent builder whose setters all return this, so calls can be chained. Role defaults to GUEST
 * and environment to PROD. The resolve* getters and isChatTranscript prefer another source when one
 * exists and otherwise fall back to the builder's own field.
 */
public class CallBuilder {

  private String reference;
  private String hostCode;
  private String callReference;
  private String callUri;
  private String linkCode;
  private Code accessCode;
  private String caseReportId;
  private String url;
  private String userId;
  private String appId;
  private String caseId;
  /**
   * Compared with == HOST in agent(), so GUEST, ATTENDEE or null all use the builder's own fields.
   * CallSession switches on this value, which throws NullPointerException if it is null.
   */
  private CallSession.Role role;
  private Environment environment;
  private Integer invitationId;
  private GuestReady guestReady;
  private boolean chatTranscript;
  private String meetingPointId;
  /**
   * Zero until set, which resolveTimeout turns into 60 seconds.
   */
  private int timeoutSeconds;
  private long acdGroups;
  private long acdSkills;
  private boolean consentSkipped;

  public CallBuilder() {
    role = CallSession.Role.GUEST;
    environment = Environment.PROD;
  }

  // Only a host takes its settings from the signed-in agent
  private AgentProfile agent() {
    // The agent is looked up on every call rather than stored, so once a host's agent is signed
    // out, reads fall back to the builder's fields.
    return role == CallSession.Role.HOST
        ? UniversalSdk.getAgentManager().getAgent()
        : null;
  }

  public long getAcdSkills() {
    return acdSkills;
  }

  public CallBuilder setAcdSkills(long acdSkills) {
    this.acdSkills = acdSkills;
    return this;
  }

  public CallBuilder setTimeoutSeconds(int timeoutSeconds) {
    this.timeoutSeconds = timeoutSeconds;
    return this;
  }

  public CallBuilder setAcdGroups(long acdGroups) {
    this.acdGroups = acdGroups;
    return this;
  }

  public CallBuilder setConsentSkipped(boolean consentSkipped) {
    this.consentSkipped = consentSkipped;
    return this;
  }

  public CallBuilder setChatTranscript(boolean chatTranscript) {
    this.chatTranscript = chatTranscript;
    return this;
  }

  public String getMeetingPointId() {
    return meetingPointId;
  }

  public String getUrl() {
    return url;
  }

  public CallBuilder setUrl(String url) {
    this.url = url;
    return this;
  }

  public CallBuilder setEnvironment(Environment environment) {
    this.environment = environment;
    return this;
  }

  public CallSession.Role getRole() {
    return role;
  }

  public CallBuilder setRole(CallSession.Role role) {
    this.role = role;
    return this;
  }

  public CallBuilder setCallUri(String callUri) {
    this.callUri = callUri;
    return this;
  }

  public CallBuilder setCallReference(String callReference) {
    this.callReference = callReference;
    return this;
  }

  public CallBuilder setHostCode(String hostCode) {
    this.hostCode = hostCode;
    return this;
  }

  public CallBuilder setAppId(String appId) {
    this.appId = appId;
    return this;
  }

  public CallBuilder setCaseReportId(String caseReportId) {
    this.caseReportId = caseReportId;
    return this;
  }

  public CallBuilder setCaseId(String caseId) {
    this.caseId = caseId;
    return this;
  }

  public CallBuilder setAccessCode(Code accessCode) {
    this.accessCode = accessCode;
    return this;
  }

  public CallBuilder setReference(String reference) {
    this.reference = reference;
    return this;
  }

  public CallBuilder setMeetingPointId(String meetingPointId) {
    this.meetingPointId = meetingPointId;
    return this;
  }

  public CallBuilder setGuestReady(GuestReady guestReady) {
    this.guestReady = guestReady;
    return this;
  }

  public CallBuilder setUserId(String userId) {
    this.userId = userId;
    return this;
  }

  public String getCallUri() {
    return callUri;
  }

  public String getCallReference() {
    return callReference;
  }

  public String getHostCode() {
    return hostCode;
  }

  public Code getAccessCode() {
    return accessCode;
  }

  public String getCaseId() {
    return caseId;
  }

  public GuestReady getGuestReady() {
    return guestReady;
  }

  public boolean isChatTranscript() {
    AgentProfile p = agent();
    // Example: a host whose agent has chat transcript off gets false even after
    // setChatTranscript(true).
    return p != null ? p.isChatTranscript() : chatTranscript;
  }

  public Environment resolveEnvironment() {
    AgentProfile a = agent();
    // With no agent this is PROD, set in the constructor, unless setEnvironment changed it.
    return a != null ? a.getEnvironment() : environment;
  }

  public String getLinkCode() {
    return linkCode;
  }

  public CallBuilder setLinkCode(String s) {
    linkCode = s;
    return this;
  }

  public String resolveAppId() {
    AgentProfile a = agent();
    return a != null ? a.getAppId() : appId;
  }

  /**
   * A GuestReady message, when set, wins over the value given to setCaseReportId.
   */
  public String resolveCaseReportId() {
    GuestReady readiness = getGuestReady();
    // A GuestReady whose case report id is null still wins, so this returns null even if
    // setCaseReportId was called.
    return readiness != null ? readiness.getCaseReportId() : caseReportId;
  }

  /**
   * An access code, when set, wins over the value given to setReference.
   */
  public String resolveReference() {
    Code code = getAccessCode();
    // Likewise, an access code with a null reference returns null rather than the value from
    // setReference.
    return code != null ? code.getReference() : reference;
  }

  public String resolveUserId() {
    AgentProfile a = agent();
    // A host's user id comes from the agent's getHap, not from setUserId.
    return a != null ? a.getHap() : userId;
  }

  public int resolveTimeout() {
    int timeout;
    // For a host with an agent, timeoutSeconds is ignored even when the agent's value is not
    // positive: agent 0 with builder 30 gives 60, while a guest with builder 30 gets 30.
    AgentProfile a = agent();
    if (a != null) {
      timeout = a.getDeadPartyTimeout();
    }
    else {
      timeout = timeoutSeconds;
    }
    // Non-positive values fall back to 60 seconds
    return timeout > 0 ? timeout : 60;
  }

  public CallBuilder setInvitationId(Integer id) {
    invitationId = id;
    return this;
  }

  public Integer getInvitationId() {
    return invitationId;
  }

  public long getAcdGroups() {
    return acdGroups;
  }

  public boolean isConsentSkipped() {
    return consentSkipped;
  }
}
