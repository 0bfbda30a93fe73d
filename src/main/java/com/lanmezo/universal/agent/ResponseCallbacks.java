package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCall;
import com.lanmezo.universal.api.JsonApi;

public interface ResponseCallbacks {
    void onResponseFetched(ResponseFetchCall call);

    void onResponseData(ResponseDataCall call);



    /**
     * The public no-arg constructor leaves the call state null, so callOf, responseOf and errorOf
     * all return null.
     */
    class ResponseFetchCall extends ApiCall<JsonApi.JsonApiDocument<Identity>> {
        public ResponseFetchCall() {
            super();
        }
        protected ResponseFetchCall(CallState<JsonApi.JsonApiDocument<Identity>> callState) {
            super(callState);
        }
    }

    class ResponseDataCall extends ApiCall<JsonApi.JsonApiDocument<Identity>> {
        /**
         * Kept separately from the call state. It can therefore differ from, or exist without,
         * responseOf().
         */
        private final JsonApi.JsonApiDocument<Identity> response;

        protected ResponseDataCall(CallState<JsonApi.JsonApiDocument<Identity>> callState, JsonApi.JsonApiDocument<Identity> response) {
            super(callState);
            this.response = response;
        }

        public JsonApi.JsonApiDocument<Identity> getResponse() {
            return response;
        }
    }
}
