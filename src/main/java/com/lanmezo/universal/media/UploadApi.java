package com.lanmezo.universal.media;

import com.lanmezo.universal.api.AuthHash;

interface UploadApi {

    /**
     * The auth value comes from the agent token via AuthHash.of in UploaderClient.
     */
    @f.y.m("v1.7/user/uploadPictures")
    f.b_2<Void> upload(@f.y.h("X-Authorization-Token") AuthHash auth,
                       @f.y.a_2 UploadRequest body);

}
