package com.lanmezo.universal.media;

import com.lanmezo.universal.api.AuthHash;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

interface UploadApi {

    /**
     * The auth value comes from the agent token via AuthHash.from in UploaderClient.
     */
    @POST("v1.7/user/uploadPictures")
    Call<Void> upload(@Header("X-Authorization-Token") AuthHash auth,
                      @Body UploadRequest body);

}
