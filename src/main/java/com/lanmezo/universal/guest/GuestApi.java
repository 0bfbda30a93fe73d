/*
 * Retrofit description of the guest-side HTTP endpoints: create a call, fetch a conference
 * invitation, create or cancel an agent request, and fetch an attendee reference. Most calls
 * authenticate with an X-Authorization header built from an ApiToken. createCall uses an
 * X-Authorization-Hash header instead, and getAttendeeReference sends only the language. Annotated
 * paths are relative to the service's base URL, while the @Url variants take an absolute address.
 */
package com.lanmezo.universal.guest;

import com.lanmezo.universal.api.AuthHash;
import com.lanmezo.universal.api.ApiToken;
import com.lanmezo.universal.api.JsonApi;

import okhttp3.HttpUrl;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface  GuestApi {

    /**
     * Creates a call; the returned document carries the agent's next action (i.e. wait or call).
     *
     * @param callReference Authorization hash
     * @return A JsonApi document for a Call object
     */
    @Headers({
            "Accept: application/vnd.api+json",
            "Content-Type: application/vnd.api+json; charset=UTF-8",
    })
    @POST("v2/calls")
    Call<JsonApi.JsonApiDocument<Calls>> createCall(
            @Header("X-Authorization-Hash") AuthHash callReference,
            @Body JsonApi.JsonApiDocument<Calls> call
    );

    @GET("v1.7/external/conferenceInvitations/{id}")
    Call<ConferenceInvitationResponse> getConferenceInvitation(
            @Header("X-Authorization") ApiToken callReference,
            @Path("id") int conferenceInvitationId
    );

    @POST("v1.7/external/agentRequests")
    Call<AgentRequestResponse> createAgentRequest(
            @Header("X-Authorization") ApiToken callReference,
            @Body CreateAgentRequestBody body
    );

    @POST
    Call<AgentRequestResponse> createAgentRequestAt(
            @Header("X-Authorization") ApiToken callReference,
            @Url HttpUrl uri,
            @Body CreateAgentRequestBody body
    );

    /**
     * Cancel sent to an absolute URL, used when the agent request carries its own uri; the
     * response has no body.
     */
    @PUT
    Call<Void> updateAgentRequestAt(
            @Header("X-Authorization") ApiToken callReference,
            @Url HttpUrl uri,
            @Body CancelAgentRequestBody body
    );

    /**
     * Cancel addressed by request id on the standard path, used when no usable uri is known.
     */
    @PUT("v1.7/external/agentRequests/{id}")
    Call<Void> updateAgentRequest(
            @Header("X-Authorization") ApiToken callReference,
            @Path("id") String requestId,
            @Body CancelAgentRequestBody body
    );

    /**
     * Returns the attendee reference as a string in the requested <em>Language</em>.
     *
     */
    @GET("v1.7/attendee/references/{ref}")
    Call<String> getAttendeeReference(
            @Header("Accept-Language") String language,
            @Path("ref") String ref
    );
}
