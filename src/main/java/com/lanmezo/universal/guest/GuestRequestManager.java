/*
 * Runs the guest side of call set-up against GuestApi, building a Retrofit service per request for
 * the environment of the given CallBuilder or CallSession. Every request is asynchronous through
 * enqueue and reports back through one of the listener interfaces below. Transport errors are
 * logged and reported as failure. fetchReference turns an attendee reference into a CallSession,
 * which is what the invitation, agent request and call-action methods take as input.
 */
package com.lanmezo.universal.guest;

import android.content.Context;
import android.text.TextUtils;

import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.api.ApiFactory;
import com.lanmezo.universal.api.ApiToken;
import com.lanmezo.universal.api.AuthHash;
import com.lanmezo.universal.api.JsonApi;
import com.lanmezo.universal.call.CallBuilder;
import com.lanmezo.universal.call.CallSession;
import com.lanmezo.universal.internal.presence.ResponseParser;
import com.lanmezo.universal.util.ActivityUtils;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;

import java.net.HttpURLConnection;

import okhttp3.HttpUrl;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GuestRequestManager {

    /**
     * onNoAction covers HTTP errors, transport errors, a missing body and a missing next-action
     * alike.
     */
    public interface CallsListener {
        void onNoAction();
        void onAction(Calls.Action action);
    }

    public interface InvitationListener {
        void onFailure();
        void onInvitation(ConferenceInvitationResponse invitation);
    }

    public interface RequestCallback {
        void onReady(CallSession context);
        void onFailure();
    }

    public interface AgentRequestListener {
        void onCreated(AgentRequestResponse.AgentRequestDetails agentRequest);
        void onFailed();
    }

    public interface AcdCallback {
        void onSuccess();
        void onFailure();
    }

    private final Context context;

    /**
     * Keeps only the application context, which is later used for the locale and the screen
     * configuration, and registers the manager on the Rtcc event bus at construction.
     */
    public GuestRequestManager(final Context context) {
        this.context = context.getApplicationContext();
        Rtcc.instance().bus().register(this);
    }

    private GuestApi apiFor(final CallSession callContext) {
        return ApiFactory.createService(GuestApi.class, callContext.getEnvironment());
    }

    private GuestApi apiFor(final CallBuilder callBuilder) {
        return ApiFactory.createService(GuestApi.class, callBuilder.resolveEnvironment());
    }

    /**
     * Requests the attendee reference in the device's current language and turns the returned text
     * into a CallSession. ResponseParser parses the body together with the request URL, and a
     * non-2xx status or a parse exception becomes onFailure. The Call is returned so the caller
     * can cancel it.
     */
    public Call<String> fetchReference(final CallBuilder callBuilder, final RequestCallback callback) {
        final Call<String> request = apiFor(callBuilder).getAttendeeReference(ActivityUtils.getLocale(context).getLanguage(), callBuilder.getCallReference());
        request.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (!response.isSuccessful()) {
                    callback.onFailure();
                    return;
                }
                final ResponseParser responseParser;
                // The try also covers onReady, so an exception escaping the callback leads to
                // onFailure.
                try {
                    responseParser = ResponseParser.parse(call.request().url().toString(), response.body());
                    final CallSession callSession = new CallSession(callBuilder, responseParser);
                    callback.onReady(callSession);
                } catch (Exception e) {
                    callback.onFailure();
                }

            }

            @Override
            public void onFailure(Call<String> call, Throwable throwable) {
                UniversalSdk.getLogger().error(throwable);
                callback.onFailure();
            }
        });

        return request;

    }

    /**
     * A missing invitation id is sent as 0. The listener gets onInvitation only for a 2xx response
     * whose body exists and whose conference is found, has no expiry text and has a non-empty mpi.
     * Every other outcome, including a transport error, is onFailure.
     */
    public void fetchInvitation(final CallSession callContext, final InvitationListener listener) {
        final Integer invitationId = callContext.config.getInvitationId();
        final ApiToken callReference = ApiToken.from(callContext.config.getCallReference());
        apiFor(callContext).getConferenceInvitation(
                callReference,
                invitationId == null ? 0 : invitationId
        ).enqueue(new Callback<ConferenceInvitationResponse>() {
            @Override
            public void onResponse(Call<ConferenceInvitationResponse> call, Response<ConferenceInvitationResponse> response) {
                if (response.isSuccessful()) {
                    final ConferenceInvitationResponse invitation = response.body();
                    if (invitation == null) {
                        listener.onFailure();
                        return;
                    }
                    if (invitation.isInvalid()) {
                        listener.onFailure();
                        return;
                    }
                    if (TextUtils.isEmpty(invitation.getMpi())) {
                        listener.onFailure();
                        return;
                    }
                    listener.onInvitation(invitation);
                } else {
                    listener.onFailure();
                }
            }

            @Override
            public void onFailure(Call<ConferenceInvitationResponse> call, Throwable throwable) {
                UniversalSdk.getLogger().error(throwable);
                listener.onFailure();
            }
        });
    }

    /**
     * Builds and sends a create-agent-request body. The product id comes from the usecase's data
     * source, or 0 when there is none, and the usecase id from usecase.parseId(). The reference
     * and case report id come from the session.
     */
    public void createRequest(final CallSession callContext, final String partner, final AgentRequestListener listener) {

        final Usecase usecase = callContext.usecase;
        final User user = Rtcc.instance().user();
        final User.ExternalUser externalUser = (User.ExternalUser) user;
        // The uid is the prefix followed by the external user's suffix, so suffix "42" gives
        // "_acd_external_42" and no user gives just "_acd_external_".
        final String uid = "_acd_external_" + (externalUser != null ? externalUser.getSuffix() : "");

        final int productId;
        final ResponseParser.ChannelData dataSource = usecase.dataSource;
        productId = dataSource != null ? dataSource.productId : 0;

        final int usecaseId = usecase.parseId();

        final CreateAgentRequestBody createAgentRequestBody = new CreateAgentRequestBody(context, partner, uid, usecaseId, productId, callContext.getReference(), callContext.getCaseReportId());

        final ApiToken callReference = ApiToken.from(callContext.config.getCallReference());

        // A partner given as a full URL is used as the request endpoint
        HttpUrl uri = HttpUrl.parse(partner);
        // HttpUrl.parse returns null for anything that is not an http or https URL, so an ordinary
        // partner name takes the standard path and is sent only as a body field.
        final GuestApi api = apiFor(callContext);

        (uri != null ? api.createAgentRequestAt(callReference, uri, createAgentRequestBody) : api.createAgentRequest(callReference, createAgentRequestBody)).enqueue(new Callback<AgentRequestResponse>() {
            @Override
            public void onResponse(Call<AgentRequestResponse> call, Response<AgentRequestResponse> response) {
                // onCreated receives the agent_request details, which are null if the body lacks
                // that key; a response without a body ends in onFailed.
                if (response.isSuccessful() || response.code() == HttpURLConnection.HTTP_GONE) {
                    final AgentRequestResponse agentRequestResponse = response.body();
                    if (agentRequestResponse != null) {
                        listener.onCreated(agentRequestResponse.getData());
                        return;
                    }
                }
                listener.onFailed();
            }

            @Override
            public void onFailure(Call<AgentRequestResponse> call, Throwable throwable) {
                UniversalSdk.getLogger().error(throwable);
                listener.onFailed();
            }
        });
    }

    /**
     * Cancels an agent request by sending its id with status "attendee_cancel". When the request
     * carries a uri that OkHttp can parse, the PUT goes to that absolute URL; otherwise it goes to
     * the id-based path. Only a 2xx status counts as success.
     */
    public void cancelRequest(final CallSession callContext, final HttpAcdRequest acdRequest, final AcdCallback callback) {
        final String callReference = callContext.config.getCallReference();

        final String requestId = acdRequest.getRequestId();
        final CancelAgentRequestBody body = new CancelAgentRequestBody(requestId);
        final String requestUri = acdRequest.getUri();
        HttpUrl uri = requestUri != null ? HttpUrl.parse(requestUri) : null;
        final GuestApi api = apiFor(callContext);

        (uri != null ? api.updateAgentRequestAt(ApiToken.from(callReference), uri, body) : api.updateAgentRequest(ApiToken.from(callReference), requestId, body)).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable throwable) {
                UniversalSdk.getLogger().error(throwable);
                callback.onFailure();
            }
        });
    }

    /**
     * Posts a calls resource in CONNECTED state, built from the session's host and link codes,
     * with the call reference as the X-Authorization-Hash header, and reports the next action from
     * the response. A missing body, data or next-action, an HTTP error or a transport failure all
     * become onNoAction rather than an error.
     */
    public void fetchCallAction(final CallSession callContext, final CallsListener listener) {
        final Call<JsonApi.JsonApiDocument<Calls>> request = apiFor(callContext).createCall(AuthHash.from(callContext.config.getCallReference()), JsonApi.wrap(Calls.fromCallContext(callContext)));
        request.enqueue(new Callback<JsonApi.JsonApiDocument<Calls>>() {
            @Override
            public void onResponse(Call<JsonApi.JsonApiDocument<Calls>> call, Response<JsonApi.JsonApiDocument<Calls>> response) {
                if (response.isSuccessful()) {
                    final Calls calls = JsonApi.JsonApiDocument.dataOf(response.body());
                    final Calls.Action action = calls != null ? calls.getNextAction() : null;
                    if (action != null) {
                        listener.onAction(action);
                        return;
                    }
                }
                listener.onNoAction();
            }

            @Override
            public void onFailure(Call<JsonApi.JsonApiDocument<Calls>> call, Throwable throwable) {
                UniversalSdk.getLogger().error(throwable);
                listener.onNoAction();
            }
        });
    }

}
