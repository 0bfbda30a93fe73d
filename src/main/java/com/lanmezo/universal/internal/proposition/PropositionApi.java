/*
 * Declares the Retrofit endpoints for propositions under one versioned path prefix. One endpoint
 * uploads a signature image as multipart data; the other sends a PATCH that changes a
 * proposition's state. Each takes a token in the X-Authorization header and returns no body.
 */
package com.lanmezo.universal.internal.proposition;

import com.lanmezo.universal.api.ApiToken;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

interface PropositionApi {
    /**
     * Prefixed to each relative path, so both endpoints share the same versioned segment below the
     * service's base URL.
     */
    String VERSION = "v1.7";

    // endpoints

    @POST(VERSION+"/external/propositions/{id}/signature")
    @Multipart
    Call<Void> uploadSignature(
        @Header("X-Authorization") ApiToken token,
        @Path("id") String propositionId,
        @Part MultipartBody.Part signature);

    /**
     * The id fills the {id} segment, and the body carries the JSON that names the new state, so
     * PropositionClient uses this one endpoint for both accept and cancel.
     */
    @PATCH(VERSION+"/external/propositions/{id}")
    Call<Void> updateState(
        @Header("X-Authorization") ApiToken token,
        @Path("id") String id,
        @Body RequestBody body);

}
