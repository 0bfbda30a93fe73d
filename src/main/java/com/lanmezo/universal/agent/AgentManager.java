/*
 * Keeps the signed-in agent's session for the SDK. Four write-through caches over AgentPrefs hold
 * the profile, pincode, use cases and consent, and REST calls through AgentApi read and change
 * them. The manager registers itself on the Rtcc event bus, so push messages arrive as @Subscribe
 * calls that check them against the cached agent and code before updating state or showing
 * notifications. Registration chains two requests, creating a token and then loading the identity,
 * before resetting old state and applying the new context. Later requests capture the agent they
 * were made for, and most callbacks drop results once that agent has changed.
 */
package com.lanmezo.universal.agent;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.api.ApiCall;
import com.lanmezo.universal.api.ApiFactory;
import com.lanmezo.universal.api.AuthHash;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.api.JsonApi;
import com.lanmezo.universal.call.CallSession;
import com.lanmezo.universal.fcm.FcmTokenUpdateEvent;
import com.lanmezo.universal.fcm.messages.AgentUnregistered;
import com.lanmezo.universal.fcm.messages.CodeCreated;
import com.lanmezo.universal.fcm.messages.CodeDestroyed;
import com.lanmezo.universal.fcm.messages.CodeResent;
import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.fcm.messages.Ping;
import com.lanmezo.universal.fcm.messages.Test;
import com.lanmezo.universal.internal.report.ReportDispatcher;
import com.lanmezo.universal.internal.ui.UniversalNotification;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.callstep.GuestReadyStep;
import com.lanmezo.universal.util.LazyValue;
import com.lanmezo.universal.util.Preconditions;
import com.lanmezo.universal.util.UniversalFeature;

import okhttp3.Request;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;
import net.midanex.sdk.camera.LeveledLogger;
import net.midanex.sdk.eventbus.Subscribe;

/**
 * Also serves as its own FcmTokenUpdateListener for token refreshes started by push events; those
 * results land in the empty handlers at the end.
 */
public class AgentManager implements FcmTokenUpdateListener {

    private static final LeveledLogger log = LeveledLogger.getLogger("UNIVERSAL_AGENT");

    /**
     * Holds the application context, not the one passed in, so notifications and builders created
     * later do not keep a caller's Activity alive.
     */
    private final Context appContext;
    /**
     * Both feature flags are read once in the constructor, and toggling them afterwards has no
     * effect on this instance. The guest-ready and pincode push handlers need both to be true.
     */
    private final boolean agentEnabled;
    private final boolean notificationsEnabled;
    /**
     * Persistent backing for every cache below. It is assigned in the constructor, after the field
     * initializers run, so the caches' create and set must not be reached before construction
     * finishes.
     */
    private AgentPrefs store;

    /**
     * Write-through cache of the signed-in agent: set keeps the value in memory and persists it
     * through store.saveAgent, and create loads it back from AgentPrefs. Setting null is how the
     * agent is signed out. The code, use case and consent caches repeat this pattern.
     */
    private LazyValue<AgentProfile> agentCache = new LazyValue<AgentProfile>() {

        @Override
        public void set(AgentProfile agent) {
            super.set(agent);
            store.saveAgent(agent);
        }

        @Override
        protected AgentProfile create() {
            return store.loadAgent();
        }
    };

    /**
     * Cache of the current pincode. Handlers mutate the returned Code object in place
     * (caseReportId, deleted, resent) and then call set again, so the change reaches the store.
     */
    private LazyValue<Code> codeCache = new LazyValue<Code>() {

        @Override
        public void set(Code code) {
            super.set(code);
            store.saveCode(code);
        }

        @Override
        protected Code create() {
            return store.loadCode();
        }
    };

    /**
     * Cached use case list. fetchUsecase edits this list in place and calls set only when an entry
     * was replaced.
     */
    private LazyValue<List<Usecase>> usecasesCache = new LazyValue<List<Usecase>>() {

        @Override
        public void set(List<Usecase> list) {
            super.set(list);
            store.saveUsecases(list);
        }

        @Override
        protected List<Usecase> create() {
            return store.loadUsecases();
        }
    };

    /**
     * Cached consent. It is null after resetState or when the registration context carried none.
     */
    private LazyValue<AgentConsent> consentCache = new LazyValue<AgentConsent>() {

        @Override
        public void set(AgentConsent consent) {
            super.set(consent);
            store.saveConsent(consent);
        }

        @Override
        protected AgentConsent create() {
            return store.loadConsent();
        }
    };

    /**
     * True while a register call is between its first request and its final callback.
     * compareAndSet in register rejects overlapping calls, and the wrapping listener clears the
     * flag on both success and failure.
     */
    private final AtomicBoolean registrationPending = new AtomicBoolean();

    public AgentManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.agentEnabled = UniversalFeature.AGENT.isEnabled(context);
        this.notificationsEnabled = UniversalFeature.AGENT_NOTIFICATIONS.isEnabled(context);
        this.store = new AgentPrefs(context, ApiFactory.moshiSource());
        Rtcc.instance().bus().register(this);
    }

    /**
     * Logs out only when an agent is cached and the message matches it. The logout also clears the
     * FCM token store, unlike the reset done during registration.
     */
    @Subscribe public void onAgentUnregistered(AgentUnregistered message) {
        AgentProfile agent = getAgent();
        if (agent == null) {
            return;
        }
        if (!message.matches(agent)) {
            log.error("Invalid [%s]", "agent-unregistered");
            return;
        }
        logout(agent);
    }

    /**
     * Writes a debug line with the request method, URL, HTTP status code and message; the
     * callbacks of the requests below share it.
     */
    private static void logResponse(Call<?> call, Response<?> response) {
        Request request = call.request();
        log.debug(request.method() + " " + request.url() +" [" + response.code() + " " + response.message() + "]");
    }

    /**
     * Counterpart of logResponse for transport failures, where no response exists, so the
     * throwable's message takes the place of the status.
     */
    private static void logFailure(Call<?> call, Throwable throwable) {
        Request request = call.request();
        log.debug(request.method() + " " + request.url() +" [" + throwable.getMessage() + "]", throwable);
    }

    /**
     * Handle a guest ready broadcast.
     * @param message the message payload
     */
    @Subscribe public void onGuestReady(GuestReady message) {
        // Checks run in order: a cached code that is not deleted, equal pincode values, then equal
        // use case ids, and only then is state touched. The use case id arrives as a number and is
        // compared as text, so a message id of 42 matches a stored id "42" but not "042".
        AgentProfile agent = getAgent();
        if (agentEnabled && notificationsEnabled && agent != null) {
            Code agentPincode = getCode();
            if (agentPincode == null) {
                log.error("Unknown [guest-ready], no [code] available");
                return;
            }
            if (agentPincode.isDeleted()) {
                log.error("Invalid [guest-ready], [code] is deleted");
                return;
            }
            if (!message.getPincode().equals(agentPincode.getValue())) {
                log.error("Invalid [guest-ready], expecting pincode [%s] but got [%s]", agentPincode.getValue(), message.getPincode());
                return;
            }
            if (!String.valueOf(message.getUsecaseId()).equals(agentPincode.getUsecaseId())) {
                log.error("Invalid [guest-ready], expecting usecaseId [%s] but got [%d]", agentPincode.getUsecaseId(), message.getUsecaseId());
                return;
            }
            String oldCaseReportId = agentPincode.getCaseReportId();
            String newCaseReportId = message.getCaseReportId();
            // A new, non-empty case report id replaces the stored one and is persisted through
            // codeCache.set. An empty or null id in the message never overwrites an existing one;
            // old "A" with new "" leaves "A" in place.
            if (!TextUtils.equals(oldCaseReportId, newCaseReportId) && !TextUtils.isEmpty(newCaseReportId)) {
                log.info("Updating case report id [%s] -> [%s]", oldCaseReportId, newCaseReportId);
                agentPincode.caseReportId = newCaseReportId;
                codeCache.set(agentPincode);
            }
            // The ready report is sent before the in-call check, so it goes out even when the
            // notification is then suppressed because a call is active.
            ReportDispatcher.sendReady(agent, message);
            if (Rtcc.instance().call().getCall() != null) {
                log.error("GuestReady received but a call is in progress, ignoring... ");
                return;
            }
            UniversalNotification.GUEST_READY.show(appContext, message);
        }
    }

    /**
     * Loads the newly created pincode by id. On success the result is cached unconditionally,
     * replacing any previous code, and posted on the bus; failures are dropped.
     */
    @Subscribe public void onCodeCreated(CodeCreated message) {
        AgentProfile agent = getAgent();
        if (agentEnabled && notificationsEnabled && agent != null) {
            fetchCode(message.getId(), new PincodeListener() {

                @Override
                public void onSuccess(PincodeSuccess result) {
                    Code agentPincode = result.getCode();
                    codeCache.set(agentPincode);
                    Rtcc.instance().bus().post(agentPincode);
                }

                @Override
                public void onFailure(PincodeCall result) {}
            });
        }
    }

    /**
     * Follows the same flow as onCodeCreated, but the fetched code is flagged resent before being
     * cached, so the flag is persisted with it.
     */
    @Subscribe public void onCodeResent(CodeResent message) {
        AgentProfile agent = getAgent();
        if (agentEnabled && notificationsEnabled && agent != null) {
            fetchCode(message.getId(), new PincodeListener() {

                @Override
                public void onSuccess(PincodeSuccess result) {
                    Code agentPincode = result.getCode();
                    agentPincode.resent = true;
                    codeCache.set(agentPincode);
                    Rtcc.instance().bus().post(agentPincode);
                }

                @Override
                public void onFailure(PincodeCall result) {}
            });
        }
    }

    /**
     * The message id is compared against the cached code's value, not an id field. The deleted
     * flag is set on the object before the cache is cleared, so subscribers receiving the posted
     * code see it as deleted while the store no longer holds it.
     */
    @Subscribe public void onCodeDestroyed(CodeDestroyed message) {
        AgentProfile agent = getAgent();
        if (agentEnabled && notificationsEnabled && agent != null) {
            Code agentPincode = getCode();
            if (agentPincode == null) {
                log.error("Unknown [%s], no [code] available", "pincode-destroyed");
                return;
            }
            if (!TextUtils.equals(agentPincode.value, message.getId())) {
                log.error("Invalid [%s], expecting pincode [%s] but got [%s]", "pincode-destroyed", agentPincode.getValue(), message.getId());
                return;
            }
            agentPincode.deleted = true;
            codeCache.set(null);
            Rtcc.instance().bus().post(agentPincode);
        }
    }

    /**
     * Test and Ping pushes share showTestPush and the same PING notification.
     */
    @Subscribe public void onFcmTest(Test message) {
        showTestPush(message);
    }

    @Subscribe public void onFcmPing(Ping message) {
        showTestPush(message);
    }

    /**
     * A test push (Test or Ping) is shown only while an agent is signed in.
     */
    private void showTestPush(Object message) {
        AgentProfile agent = getAgent();
        if (agent == null) {
            return;
        }
        UniversalNotification.PING.show(appContext, message);
    }

    /**
     * Runs only when an agent exists and FCM reports a different non-empty token. Passing this as
     * the listener routes the result to the empty onTokenUpdated and onTokenUpdateFailed, while
     * updateFcmToken itself updates the agent on success.
     */
    @Subscribe public void onFcmTokenUpdateEvent(FcmTokenUpdateEvent message) {
        if (hasFcmTokenChanged()) {
            updateFcmToken(this);
        }
    }

    /**
     * An empty or null new token never counts as a change. Old "a" with new "b" gives true, old
     * null with new "b" gives true, old "a" with new "a" gives false, and any old value with new
     * "" gives false.
     */
    private static boolean isChanged(String oldToken, String newToken) {
        return !TextUtils.isEmpty(newToken) && !TextUtils.equals(oldToken, newToken);
    }

    /**
     * Reads through agentCache, so the first call after construction may load the profile from
     * AgentPrefs. Null means no agent is signed in.
     */
    public AgentProfile getAgent() {
        return agentCache.get();
    }

    public Code getCode() {
        return codeCache.get();
    }

    /**
     * Returns false whenever no agent is cached, whatever the FCM token is.
     */
    public boolean hasFcmTokenChanged() {
        AgentProfile agent = getAgent();
        return agent != null && isChanged(agent.getFcmToken(), UniversalSdk.fcm().getToken());
    }

    /**
     * clearFcmToken=true additionally clears the FCM token store. The caches are cleared in either
     * case.
     */
    private void logout(AgentProfile agent) {
        resetState(agent, true);
    }

    /**
     * A null environment falls back to PROD before the service is built.
     */
    private AgentApi createAgentService(Environment environment) {
        if (environment == null) {
            environment = Environment.PROD;
        }
        return ApiFactory.createService(AgentApi.class, environment);
    }

    /**
     * Requests for an existing agent use the environment stored with the profile, not the current
     * default from settings.
     */
    private AgentApi createAgentService(AgentProfile agent) {
        return createAgentService(agent.getEnvironment());
    }

    /**
     * The notification is cancelled first, even when no agent is signed in. The accepted report is
     * sent before the step is built, so when GuestReadyStep.create returns null the acceptance is
     * reported but no scenario starts.
     */
    public void accept(GuestReady message) {
        log.debug("onGuestReadyAccepted() called with: message = [%s]", message);
        UniversalNotification.GUEST_READY.cancel(appContext.getApplicationContext(), message);
        AgentProfile agent = getAgent();
        if (agent == null) {
            return;
        }
        ReportDispatcher.reportCallAccepted(agent, message);
        GuestReadyStep guestReadyStep = GuestReadyStep.create(message);
        if (guestReadyStep == null) {
            return;
        }
        Scenario scenario = Scenario.create(guestReadyStep);
        UniversalSdk.start(scenario);
    }

    /**
     * Cancels the guest-ready notification and, only when an agent is cached, reports the decline;
     * no cached state changes.
     */
    public void deny(GuestReady message) {
        log.debug("onGuestReadyDenied() called with: message = [%s]", message);
        UniversalNotification.GUEST_READY.cancel(appContext.getApplicationContext(), message);
        final AgentProfile agent = getAgent();
        if (agent == null) {
            return;
        }
        ReportDispatcher.reportCallDeclined(agent, message);
    }

    /**
     * Only register uses this, to pick where the new agent lives. The chosen value is stored in
     * the AgentProfile and reused by every later request for that agent.
     */
    private Environment getEnvironment() {
        Environment environment = UniversalSdk.getSettings().defaultEnvironment().get();
        if (environment == null) {
            environment = Environment.PROD;
        }
        return environment;
    }

    /**
     * With no agent stored, AuthHash.from receives null.
     */
    private AuthHash getApiCredentials() {
        AgentProfile agent = getAgent();
        return AuthHash.from(agent != null ? agent.getToken() : null);
    }

    /**
     * This is an identity comparison. Any later set on agentCache with a different object,
     * including null from resetState or a new registration, makes in-flight responses for the old
     * agent stale. It also has a side effect: a 401 response logs the agent out.
     */
    private boolean isStaleResponse(AgentProfile lastAgent, Call<?> call, Response<?> response) {
        if (lastAgent != getAgent()) {
            // The request was made for an agent that is no longer the current one.
            return true;
        }
        // For example, a 401 answer to a pincode fetch clears all caches and the FCM token through
        // logout, and the caller then receives a failure.
        if (!response.isSuccessful() && response.code() == HttpsURLConnection.HTTP_UNAUTHORIZED) {
            logout(lastAgent);
            return true;
        }
        return false;
    }

    /**
     * Clears every cache, which also persists null for each through the overridden set, then
     * resets the SDK session state. AgentHolder is posted with the previous agent only when there
     * was one, so subscribers can tell which agent left. Registration passes false so the FCM
     * token store survives the switch; logout passes true.
     */
    private void resetState(AgentProfile lastAgent, boolean clearFcmToken) {
        agentCache.set(null);
        codeCache.set(null);
        usecasesCache.set(null);
        consentCache.set(null);
        UniversalSdk.sessionState().reset();
        if (clearFcmToken) {
            UniversalSdk.fcm().clear();
        }
        if (lastAgent != null) {
            Rtcc.instance().bus().post(new AgentHolder(lastAgent));
        }
    }

    /**
     * Chains two requests. createAuthorizationToken returns credentials, from which an
     * AgentProfile is built with the chosen environment, and getIdentity then loads its identity
     * and related data. Nothing is cached until the identity step succeeds, so a failure in either
     * step leaves the previous agent in place.
     */
    public void register(final AuthorizationRequest request, final AgentProfileListener callback) {
        Preconditions.checkNotNull(request, "[registration] must not be null");
        Preconditions.checkNotNull(callback, "[callback] must not be null");
        final Environment environment = getEnvironment();
        final AgentApi api = createAgentService(environment);
        // Carries the profile built in the token callback over to the identity callback, which
        // runs later.
        final AtomicReference<AgentProfile> agentRef = new AtomicReference<>();
        // Wraps the caller's callback to clear registrationPending on every outcome and, on
        // success, to post an AgentProfileHolder after the caller has been told.
        final AgentProfileListener listener = new AgentProfileListener() {

            @Override public void onSuccess(AgentProfileSuccess result) {
                registrationPending.set(false);
                callback.onSuccess(result);
                Rtcc.instance().bus().post(new AgentProfileHolder(result.profile));
            }

            @Override public void onFailure(AgentProfileCall result) {
                registrationPending.set(false);
                callback.onFailure(result);
            }
        };
        // A second call while one is in flight fails at once, with a CallState holding no call,
        // response or error. It goes to its own callback, so the pending flag stays set.
        if (!registrationPending.compareAndSet(false, true)) {
            log.error("Registration already pending...");
            callback.onFailure(new AgentProfileListener.AgentProfileCall(ApiCall.CallState.create(null, null, null)));
            return;
        }
        final Callback<JsonApi.JsonApiDocument<Identity>> identityCallback = new Callback<JsonApi.JsonApiDocument<Identity>>() {

            @Override public void onResponse(Call<JsonApi.JsonApiDocument<Identity>> call,
                                    Response<JsonApi.JsonApiDocument<Identity>> response) {
                logResponse(call, response);
                // A non-successful HTTP status and a body that yields no AgentContext are both
                // reported as failures carrying the response.
                if (!response.isSuccessful()) {
                    listener.onFailure(new AgentProfileListener.AgentProfileCall(ApiCall.CallState.create(call, response, null)));
                    return;
                }
                JsonApi.JsonApiDocument<Identity> identityDocument = response.body();
                AgentContext context = AgentContext.fromResponse(identityDocument);
                if (context == null) {
                    listener.onFailure(new AgentProfileListener.AgentProfileCall(ApiCall.CallState.create(call, response, null)));
                    return;
                }
                // Old state is reset only after the new identity is known. The previous agent, if
                // any, is announced through AgentHolder, and the FCM token store is kept.
                resetState(getAgent(), false);
                AgentProfile agent = agentRef.get();
                applyRegistration(context, agent);
                listener.onSuccess(new AgentProfileListener.AgentProfileSuccess(ApiCall.CallState.success(call, response), agent));
            }

            @Override public void onFailure(Call<JsonApi.JsonApiDocument<Identity>> call, Throwable throwable) {
                logFailure(call, throwable);
                listener.onFailure(new AgentProfileListener.AgentProfileCall(ApiCall.CallState.create(call, null, throwable)));
            }
        };
        final Callback<JsonApi.JsonApiDocument<AuthorizationRequest>> tokenCallback = new Callback<JsonApi.JsonApiDocument<AuthorizationRequest>>() {

            @Override public void onResponse(Call<JsonApi.JsonApiDocument<AuthorizationRequest>> call,
                                    Response<JsonApi.JsonApiDocument<AuthorizationRequest>> response) {
                logResponse(call, response);
                if (!response.isSuccessful()) {
                    listener.onFailure(new AgentProfileListener.AgentProfileCall(ApiCall.CallState.create(call, response, null)));
                    return;
                }
                JsonApi.JsonApiDocument<AuthorizationRequest> tokenDocument = response.body();
                AuthorizationRequest credentials = JsonApi.JsonApiDocument.dataOf(tokenDocument);
                // A successful status with no data in the document counts as a failure, so no
                // identity request follows.
                if (credentials == null) {
                    listener.onFailure(new AgentProfileListener.AgentProfileCall(ApiCall.CallState.create(call, response, null)));
                    return;
                }
                AgentProfile agent = AgentProfile.create(credentials, environment);
                agentRef.set(agent);
                // The identity request authenticates with the new token directly, because the
                // agent is not cached yet and getApiCredentials would still read the old one.
                AuthHash hash = AuthHash.from(agent.getToken());
                Call<JsonApi.JsonApiDocument<Identity>> identityCall = api.getIdentity(hash);
                identityCall.enqueue(identityCallback);
            }

            @Override public void onFailure(Call<JsonApi.JsonApiDocument<AuthorizationRequest>> call, Throwable throwable) {
                logFailure(call, throwable);
                listener.onFailure(new AgentProfileListener.AgentProfileCall(ApiCall.CallState.create(call, null, throwable)));
            }
        };
        Call<JsonApi.JsonApiDocument<AuthorizationRequest>> tokenCall = api.createAuthorizationToken(JsonApi.wrap(request));
        tokenCall.enqueue(tokenCallback);
    }

    /**
     * Applies a registration context in a fixed order: agent, consent, use cases, code. Each is
     * cached before it is posted, so subscribers that read back through getAgent or getCode see
     * the new values. Consent and code are posted only when non-null, while the use case holder is
     * posted even when its list is null.
     */
    private void applyRegistration(AgentContext context, AgentProfile agent) {
        agent.setIdentity(context.identity);
        agent.applyIncluded(context.included);
        agentCache.set(agent);
        Rtcc.instance().bus().post(agent);
        AgentConsent consent = context.consent;
        consentCache.set(consent);
        if (consent != null) {
            Rtcc.instance().bus().post(consent);
        }
        List<Usecase> usecaseList = context.usecases;
        usecasesCache.set(usecaseList);
        Rtcc.instance().bus().post(new UsecaseHolder(usecaseList));
        // When this is reached from register, resetState has just set codeCache to null, so this
        // reads that null value.
        Code oldCode = getCode();
        Code newCode = context.code;
        // Status from the old code carries over only when the new code matches it. The new code,
        // even null, replaces the cache either way.
        if (newCode != null && newCode.matches(oldCode)) {
            newCode.copyStatusFrom(oldCode);
        }
        codeCache.set(newCode);
        if (newCode != null) {
            Rtcc.instance().bus().post(newCode);
        }
    }

    /**
     * Fails at once when no agent is cached. Otherwise it asks Firebase for the current token,
     * sends an identity holding it, and on success stores on the captured agent the token echoed
     * back by the server. The listener receives the token that was sent, not the echoed one.
     */
    public void updateFcmToken(final FcmTokenUpdateListener callback) {
        Preconditions.checkNotNull(callback, "[callback] must not be null");
        final AgentProfile agent = getAgent();
        if (agent == null) {
            callback.onTokenUpdateFailed(new FcmTokenUpdateListener.TokenUpdateFailure());
            return;
        }
        Task<InstanceIdResult> tokenTask = FirebaseInstanceId.getInstance().getInstanceId();
        tokenTask.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {

            @Override public void onSuccess(InstanceIdResult result) {
                final String currentToken = result.getToken();
                String oldToken = agent.getFcmToken();
                // The identity is built from the app context, with only the FCM token set here on
                // the builder.
                Identity.IdentityBuilder builder = new Identity.IdentityBuilder(appContext);
                builder.setFcmToken(currentToken);
                Identity newIdentity = builder.build();
                updateIdentity(newIdentity, new IdentityUpdateListener() {

                    @Override public void onSuccess(IdentityUpdateSuccess response) {
                        log.info("FCM Token update success");
                        ApiCall.CallState callState = ApiCall.CallState.from(response);
                        JsonApi.JsonApiDocument<Identity> doc = response.getResponse();
                        AgentContext context = AgentContext.fromResponse(doc);
                        // A successful response whose document yields no context is reported as a
                        // failure, and the cached agent keeps its old token.
                        if (context == null) {
                            callback.onTokenUpdateFailed(new FcmTokenUpdateListener.TokenUpdateFailure(callState));
                            return;
                        }
                        // The server's copy of the token is the one persisted, so
                        // hasFcmTokenChanged later compares against what the backend returned.
                        String updatedToken = context.identity.attributes.fcmToken;
                        agent.setFcmToken(updatedToken);
                        agentCache.set(agent);
                        Rtcc.instance().bus().post(agent);
                        callback.onTokenUpdated(new FcmTokenUpdateListener.TokenUpdateSuccess(callState, currentToken));
                    }

                    @Override public void onFailure(IdentityUpdateCall response) {
                        log.error("FCM Token update failure");
                        ApiCall.CallState callState = ApiCall.CallState.from(response);
                        callback.onTokenUpdateFailed(new FcmTokenUpdateListener.TokenUpdateFailure(callState));
                    }
                });
            }
        });
        tokenTask.addOnFailureListener(new OnFailureListener() {

            @Override public void onFailure(Exception e) {
                // Firebase failures are wrapped in a CallState that holds only the exception, with
                // no call and no response.
                callback.onTokenUpdateFailed(new FcmTokenUpdateListener.TokenUpdateFailure(ApiCall.CallState.<JsonApi.JsonApiDocument<Identity>>create(null, null, e)));
            }
        });
    }

    /**
     * Sends the identity for the current agent with its own credentials and environment. Callers
     * parse the returned document themselves.
     */
    private void updateIdentity(Identity identity, final IdentityUpdateListener callback) {
        Preconditions.checkNotNull(identity, "[identity] must not be null");
        Preconditions.checkNotNull(callback, "[callback] must not be null");
        final AgentProfile agent = getAgent();
        if (agent == null) {
            callback.onFailure(new IdentityUpdateListener.IdentityUpdateCall());
            return;
        }
        AgentApi api = createAgentService(agent);
        Call<JsonApi.JsonApiDocument<Identity>> call = api.updateIdentity(getApiCredentials(), JsonApi.wrap(identity));
        call.enqueue(new Callback<JsonApi.JsonApiDocument<Identity>>() {

            @Override public void onResponse(Call<JsonApi.JsonApiDocument<Identity>> call, Response<JsonApi.JsonApiDocument<Identity>> response) {
                logResponse(call, response);
                // A stale response, or one where isSuccessful() is false, is reported through
                // onFailure, not onSuccess.
                if (isStaleResponse(agent, call, response) || !response.isSuccessful()) {
                    callback.onFailure(new IdentityUpdateListener.IdentityUpdateCall(ApiCall.CallState.success(call, response)));
                    return;
                }
                JsonApi.JsonApiDocument<Identity> doc = response.body();
                callback.onSuccess(new IdentityUpdateListener.IdentityUpdateSuccess(ApiCall.CallState.success(call, response), doc));
            }

            @Override public void onFailure(Call<JsonApi.JsonApiDocument<Identity>> call, Throwable throwable) {
                logFailure(call, throwable);
                callback.onFailure(new IdentityUpdateListener.IdentityUpdateCall(ApiCall.CallState.failure(call, throwable)));
            }
        });
    }

    /**
     * Loads one use case by id. On success, each cached entry with the same id is replaced by the
     * fresh object, the replaced entry is posted on the bus, and the list is persisted only if
     * something changed. The fetched use case is returned even when the cache held no match.
     */
    public void fetchUsecase(String id, final UsecaseListener callback) {
        Preconditions.checkNotNull(id, "[id] must not be null");
        Preconditions.checkNotNull(callback, "[callback] must not be null");
        final AgentProfile agent = getAgent();
        if (agent == null) {
            callback.onFailure(new UsecaseListener.UsecaseCall());
            return;
        }
        AgentApi api = createAgentService(agent);
        Call<JsonApi.JsonApiDocument<Usecase>> call = api.getUsecase(getApiCredentials(), id);
        call.enqueue(new Callback<JsonApi.JsonApiDocument<Usecase>>() {

            @Override public void onResponse(Call<JsonApi.JsonApiDocument<Usecase>> call,
                                    Response<JsonApi.JsonApiDocument<Usecase>> response) {
                logResponse(call, response);
                ApiCall.CallState callState = ApiCall.CallState.success(call, response);
                if (isStaleResponse(agent, call, response) || !response.isSuccessful()) {
                    callback.onFailure(new UsecaseListener.UsecaseCall(callState));
                    return;
                }
                JsonApi.JsonApiDocument<Usecase> doc = response.body();
                Usecase usecase = JsonApi.JsonApiDocument.dataOf(doc);
                if (usecase == null) {
                    callback.onFailure(new UsecaseListener.UsecaseCall(callState));
                    return;
                }
                List<Usecase> list = usecasesCache.get();
                boolean modified = false;
                // An empty or null cached list is left as it is; the fetched use case is not added
                // to it.
                if (list != null && !list.isEmpty()) {
                    for (int index = 0; index < list.size(); index++) {
                        Usecase oldUsecase = list.get(index);
                        // The loop keeps going after a match, so duplicate ids in the list are all
                        // replaced by the same object.
                        if (oldUsecase != null && TextUtils.equals(usecase.id, oldUsecase.id)) {
                            list.set(index, usecase);
                            modified = true;
                            Rtcc.instance().bus().post(oldUsecase);
                        }
                    }
                }
                if (modified) {
                    usecasesCache.set(list);
                }
                callback.onSuccess(new UsecaseListener.UsecaseSuccess(callState, usecase));
            }

            @Override public void onFailure(Call<JsonApi.JsonApiDocument<Usecase>> call, Throwable throwable) {
                logFailure(call, throwable);
                callback.onFailure(new UsecaseListener.UsecaseCall(ApiCall.CallState.failure(call, throwable)));
            }
        });
    }

    /**
     * Loads a pincode by id and wraps it in a Code. The cache is updated and the code posted only
     * when it matches the cached code, whose status carries over. Otherwise the caller decides, as
     * onCodeCreated and onCodeResent do by caching it themselves.
     */
    public void fetchCode(String id, final PincodeListener callback) {
        Preconditions.checkNotNull(id, "[id] must not be null");
        Preconditions.checkNotNull(callback, "[callback] must not be null");
        final AgentProfile agent = getAgent();
        if (agent == null) {
            callback.onFailure(new PincodeListener.PincodeCall());
            return;
        }
        AgentApi api = createAgentService(agent);
        Call<JsonApi.JsonApiDocument<Pincode>> call = api.getPincode(getApiCredentials(), id);
        call.enqueue(new Callback<JsonApi.JsonApiDocument<Pincode>>() {

            @Override
            public void onResponse(Call<JsonApi.JsonApiDocument<Pincode>> call, Response<JsonApi.JsonApiDocument<Pincode>> response) {
                logResponse(call, response);
                ApiCall.CallState callState = ApiCall.CallState.success(call, response);
                if (isStaleResponse(agent, call, response) || !response.isSuccessful()) {
                    callback.onFailure(new PincodeListener.PincodeCall(callState));
                    return;
                }
                JsonApi.JsonApiDocument<Pincode> doc = response.body();
                Pincode pincode = JsonApi.JsonApiDocument.dataOf(doc);
                if (pincode == null) {
                    callback.onFailure(new PincodeListener.PincodeCall(callState));
                    return;
                }
                Code newCode = new Code(pincode);
                Code oldCode = getCode();
                if (newCode.matches(oldCode)) {
                    newCode.copyStatusFrom(oldCode);
                    codeCache.set(newCode);
                    Rtcc.instance().bus().post(newCode);
                }
                callback.onSuccess(new PincodeListener.PincodeSuccess(callState, newCode));
            }

            @Override
            public void onFailure(Call<JsonApi.JsonApiDocument<Pincode>> call, Throwable throwable) {
                logFailure(call, throwable);
                callback.onFailure(new PincodeListener.PincodeCall(ApiCall.CallState.failure(call, throwable)));
            }
        });
    }

    /**
     * Deletes a code on the server by its value. finish runs after both a response and a transport
     * error, so in every outcome the code is marked deleted locally and onSuccess is called. The
     * CallState holds whichever of response or throwable exists.
     */
    public void deleteCode(final Code code, final PincodeDeleteListener callback) {
        Preconditions.checkNotNull(code, "[code] must not be null");
        Preconditions.checkNotNull(callback, "[callback] must not be null");
        final AgentProfile agent = getAgent();
        if (agent == null) {
            callback.onFailure(new PincodeDeleteListener.PincodeDeleteCall(code));
            return;
        }
        AgentApi api = createAgentService(agent);
        Call<Void> deleteCall = api.deletePincode(getApiCredentials(), code.value);
        deleteCall.enqueue(new Callback<Void>() {

            @Override public void onResponse(Call<Void> call, Response<Void> response) {
                logResponse(call, response);
                // Only the side effect matters here: a 401 logs the agent out. The boolean result
                // is not used.
                isStaleResponse(agent, call, response);
                finish(call, response, null);
            }

            @Override public void onFailure(Call<Void> call, Throwable throwable) {
                log.debug("%s", throwable);
                finish(call, null, throwable);
            }

            private void finish(Call<Void> call, Response<Void> response, Throwable throwable) {
                code.deleted = true;
                // If the cached object is this very instance, setting it again persists the
                // deleted flag before the match check below.
                if (getCode() == code) {
                    codeCache.set(code);
                }
                Code oldCode = getCode();
                // When the code matches the cached one, the cache is cleared and the deleted code
                // is posted, so subscribers see deleted set to true.
                if (code.matches(oldCode)) {
                    codeCache.set(null);
                    Rtcc.instance().bus().post(code);
                }
                callback.onSuccess(new PincodeDeleteListener.PincodeDeleteSuccess(ApiCall.CallState.create(call, response, throwable), code));
            }
        });
    }

    /**
     * Creates a recording entry for a call session. The channel id comes from the use case's data
     * source when one exists and is otherwise null. No stale-response check is made, so a 401 here
     * does not log the agent out.
     */
    public void createRecording(CallSession session, final RecordingListener listener) {
        Preconditions.checkNotNull(session, "[session] must not be null");
        Preconditions.checkNotNull(listener, "[callback] must not be null");
        AgentProfile agent = getAgent();
        User user = Rtcc.instance().user();
        String caseReportId = session.getCaseReportId();
        String usecaseId = session.usecase.getId();
        String channelId = session.usecase.dataSource != null ? String.valueOf(session.usecase.dataSource.id) : null;
        // Fails without a request when there is no agent, no Rtcc user, or an empty case report id.
        if (agent == null || user == null || TextUtils.isEmpty(caseReportId)) {
            listener.onFailure(new RecordingListener.RecordingCall());
            return;
        }
        AgentApi api = createAgentService(agent);
        Recording recording = Recording.create(session, caseReportId, usecaseId, channelId);
        JsonApi.JsonApiDocument<Recording> request = JsonApi.wrap(recording);
        AuthHash hash = getApiCredentials();
        Call<JsonApi.JsonApiDocument<Recording>> recordingCall = api.createRecording(hash, request);
        recordingCall.enqueue(new Callback<JsonApi.JsonApiDocument<Recording>>() {

            @Override public void onResponse(Call<JsonApi.JsonApiDocument<Recording>> call, Response<JsonApi.JsonApiDocument<Recording>> response) {
                logResponse(call, response);
                ApiCall.CallState callState = ApiCall.CallState.success(call, response);
                if (!response.isSuccessful()) {
                    listener.onFailure(new RecordingListener.RecordingCall(callState));
                    return;
                }
                JsonApi.JsonApiDocument<Recording> doc = response.body();
                Recording recording = JsonApi.JsonApiDocument.dataOf(doc);
                // A successful status with an empty data section still counts as a failure.
                if (recording == null) {
                    listener.onFailure(new RecordingListener.RecordingCall(callState));
                    return;
                }
                listener.onSuccess(new RecordingListener.RecordingSuccess(callState, recording));
            }

            @Override public void onFailure(Call<JsonApi.JsonApiDocument<Recording>> call, Throwable throwable) {
                logFailure(call, throwable);
                listener.onFailure(new RecordingListener.RecordingCall(ApiCall.CallState.failure(call, throwable)));
            }
        });
    }

    /**
     * Marks the recording as started on the server. The callbacks receive the recording that was
     * passed in; the response body is not read.
     */
    public void updateRecording(final Recording recording, final RecordingStartListener callback) {
        Preconditions.checkNotNull(recording, "[recording] must not be null");
        Preconditions.checkNotNull(callback, "[callback] must not be null");
        final AgentProfile agent = getAgent();
        if (agent == null) {
            callback.onFailure(new RecordingStartListener.RecordingStartCall(recording));
            return;
        }
        final AgentApi api = createAgentService(agent);
        String id = recording.getId();
        // updateRecording and completeRecording issue the same update request. Only the mark applied
        // differs: started here, completed in completeRecording. Neither one checks for stale
        // responses.
        Recording markedRecording = Recording.markStarted(recording);
        JsonApi.JsonApiDocument<Recording> request = JsonApi.wrap(markedRecording);
        Call<JsonApi.JsonApiDocument<Recording>> updateCall = api.updateRecording(getApiCredentials(), id, request);
        updateCall.enqueue(new Callback<JsonApi.JsonApiDocument<Recording>>() {

            @Override public void onResponse(Call<JsonApi.JsonApiDocument<Recording>> call, Response<JsonApi.JsonApiDocument<Recording>> response) {
                logResponse(call, response);
                ApiCall.CallState callState = ApiCall.CallState.success(call, response);
                // Any successful HTTP status counts as success, whatever the body holds.
                if (response.isSuccessful()) {
                    callback.onSuccess(new RecordingStartListener.RecordingStartSuccess(callState, recording));
                    return;
                }
                callback.onFailure(new RecordingStartListener.RecordingStartCall(callState, recording));
            }

            @Override public void onFailure(Call<JsonApi.JsonApiDocument<Recording>> call, Throwable throwable) {
                logFailure(call, throwable);
                callback.onFailure(new RecordingStartListener.RecordingStartCall(ApiCall.CallState.failure(call, throwable), recording));
            }
        });
    }

    /**
     * Marks the recording completed through the same updateRecording endpoint. The callbacks again
     * carry the recording argument, and only the HTTP status decides success.
     */
    public void completeRecording(final Recording recording, final RecordingStopListener callback) {
        Preconditions.checkNotNull(recording, "[recording] must not be null");
        Preconditions.checkNotNull(callback, "[callback] must not be null");
        final AgentProfile agent = getAgent();
        if (agent == null) {
            callback.onFailure(new RecordingStopListener.RecordingStopCall(recording));
            return;
        }
        final AgentApi api = createAgentService(agent);
        String id = recording.getId();
        Recording markedRecording = Recording.markCompleted(recording);
        JsonApi.JsonApiDocument<Recording> request = JsonApi.wrap(markedRecording);
        Call<JsonApi.JsonApiDocument<Recording>> updateCall = api.updateRecording(getApiCredentials(), id, request);
        updateCall.enqueue(new Callback<JsonApi.JsonApiDocument<Recording>>() {

            @Override public void onResponse(Call<JsonApi.JsonApiDocument<Recording>> call, Response<JsonApi.JsonApiDocument<Recording>> response) {
                logResponse(call, response);
                ApiCall.CallState callState = ApiCall.CallState.success(call, response);
                if (response.isSuccessful()) {
                    callback.onSuccess(new RecordingStopListener.RecordingStopSuccess(callState, recording));
                    return;
                }
                callback.onFailure(new RecordingStopListener.RecordingStopCall(callState, recording));
            }

            @Override public void onFailure(Call<JsonApi.JsonApiDocument<Recording>> call, Throwable throwable) {
                logFailure(call, throwable);
                callback.onFailure(new RecordingStopListener.RecordingStopCall(ApiCall.CallState.failure(call, throwable), recording));
            }
        });
    }

    /**
     * Receives the results of token updates started from onFcmTokenUpdateEvent. Nothing more is
     * done here, since updateFcmToken has already saved and posted the agent on success.
     */
    @Override public void onTokenUpdated(TokenUpdateSuccess response) {
    }

    /**
     * Failures of those event-driven updates are dropped. The next FcmTokenUpdateEvent tries again
     * if the token still differs.
     */
    @Override public void onTokenUpdateFailed(TokenUpdateFailure response) {
    }
}
