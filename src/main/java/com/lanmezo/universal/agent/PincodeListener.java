/*
 * Callbacks for fetching a pincode. Success delivers the call state together with the fetched
 * pincode wrapped in a Code, and failure delivers a PincodeCall.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCall;
import com.lanmezo.universal.api.JsonApi;

public interface PincodeListener {
    void onSuccess(PincodeSuccess success);

    void onFailure(PincodeCall call);

    class PincodeCall extends ApiCall<JsonApi.JsonApiDocument<Pincode>> {
        /**
         * Builds a call without any CallState.
         */
        protected PincodeCall() {
        }

        protected PincodeCall(CallState<JsonApi.JsonApiDocument<Pincode>> state) {
            super(state);
        }
    }

    class PincodeSuccess extends ApiCall<JsonApi.JsonApiDocument<Pincode>> {
        /**
         * Code wrapping the fetched pincode, returned by getCode.
         */
        final Code code;

        protected PincodeSuccess(CallState<JsonApi.JsonApiDocument<Pincode>> state, Code code) {
            super(state);
            this.code = code;
        }

        public Code getCode() {
            return code;
        }
    }
}
