/*
 * Declares the Retrofit endpoints of the agent service, all of which exchange JSON:API documents
 * using the vnd.api+json media type. createAuthorizationToken sends an AuthorizationRequest and
 * carries no authorization header. Every other call passes an AuthHash in the
 * X-Authorization-Token header. getIdentity and getPincode ask the server to embed related
 * resources through include, so callers can resolve relationships from the included array.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.AuthHash;
import com.lanmezo.universal.api.JsonApi;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface AgentApi {

    /**
     * This is the only endpoint without an X-Authorization-Token header. The request body and the
     * reply both wrap an AuthorizationRequest.
     */
    @Headers({"Accept: application/vnd.api+json",
            "Content-Type: application/vnd.api+json; charset=UTF-8"})
    @POST("v2/authorization-tokens")
    Call<JsonApi.JsonApiDocument<AuthorizationRequest>> createAuthorizationToken(
            @Body JsonApi.JsonApiDocument<AuthorizationRequest> token);

    /**
     * The include list embeds the provider, consent, usecases, guest product, language and
     * location, the product's usecase, and the pincode with its usecase and case report.
     * AgentContext.fromResponse and AgentProfile.applyIncluded look these up in the included
     * array, so removing an entry leaves the matching field null.
     */
    @GET("v2/identity?include=provider,consent,"
            + "usecases,guest-product,guest-language,guest-location,"
            + "guest-product.usecase,pincode,pincode.usecase,pincode.case-report")
    @Headers("Accept: application/vnd.api+json")
    Call<JsonApi.JsonApiDocument<Identity>> getIdentity(@Header("X-Authorization-Token") AuthHash authHash);

    /**
     * Content-Type is declared alongside Accept because this call sends a body.
     */
    @Headers({"Accept: application/vnd.api+json",
            "Content-Type: application/vnd.api+json; charset=UTF-8"})
    @PATCH("v2/identity")
    Call<JsonApi.JsonApiDocument<Identity>> updateIdentity(@Header("X-Authorization-Token") AuthHash authHash,
                                                           @Body JsonApi.JsonApiDocument<Identity> identity);

    @Headers({"Accept: application/vnd.api+json",
            "Content-Type: application/vnd.api+json; charset=UTF-8"})
    @POST("v2/recordings")
    Call<JsonApi.JsonApiDocument<Recording>> createRecording(@Header("X-Authorization-Token") AuthHash authHash,
                                                             @Body JsonApi.JsonApiDocument<Recording> recording);

    /**
     * Sends a PATCH to the recording whose id fills the path segment.
     */
    @Headers({"Accept: application/vnd.api+json",
            "Content-Type: application/vnd.api+json; charset=UTF-8"})
    @PATCH("v2/recordings/{id}")
    Call<JsonApi.JsonApiDocument<Recording>> updateRecording(@Header("X-Authorization-Token") AuthHash authHash,
                                                             @Path("id") String id,
                                                             @Body JsonApi.JsonApiDocument<Recording> recording);

    /**
     * include embeds the pincode's usecase and case report in the same response.
     */
    @GET("v2/pincodes/{id}?include=usecase,case-report")
    @Headers("Accept: application/vnd.api+json")
    Call<JsonApi.JsonApiDocument<Pincode>> getPincode(@Header("X-Authorization-Token") AuthHash authHash,
                                                      @Path("id") String id);

    /**
     * Because it returns Call<Void>, no body is parsed and the outcome comes only from the HTTP
     * status.
     */
    @Headers({"Accept: application/vnd.api+json"})
    @DELETE("v2/pincodes/{id}")
    Call<Void> deletePincode(@Header("X-Authorization-Token") AuthHash authHash,
                             @Path("id") String id);

    @GET("v2/usecases/{id}")
    @Headers({"Accept: application/vnd.api+json"})
    Call<JsonApi.JsonApiDocument<Usecase>> getUsecase(@Header("X-Authorization-Token") AuthHash authHash,
                                                      @Path("id") String id);
}
