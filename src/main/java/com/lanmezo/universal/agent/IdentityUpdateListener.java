/*
 * Receives the outcome of an identity update. onFailure gets an IdentityUpdateCall, and onSuccess
 * gets an IdentityUpdateSuccess that also holds the decoded JSON:API Identity document. Both types
 * extend ApiCall, so callOf, responseOf and errorOf work on either one.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCall;
import com.lanmezo.universal.api.JsonApi;

public interface IdentityUpdateListener {
    void onFailure(IdentityUpdateCall call);

    void onSuccess(IdentityUpdateSuccess call);



    class IdentityUpdateCall extends ApiCall<JsonApi.JsonApiDocument<Identity>> {
        /**
         * Creates a call with no state, so callOf, responseOf and errorOf all return null.
         */
        public IdentityUpdateCall() {
            super();
        }
        protected IdentityUpdateCall(CallState<JsonApi.JsonApiDocument<Identity>> callState) {
            super(callState);
        }
    }

    class IdentityUpdateSuccess extends ApiCall<JsonApi.JsonApiDocument<Identity>> {
        private final JsonApi.JsonApiDocument<Identity> response;

        protected IdentityUpdateSuccess(CallState<JsonApi.JsonApiDocument<Identity>> callState, JsonApi.JsonApiDocument<Identity> response) {
            super(callState);
            this.response = response;
        }

        /**
         * Returns the document given at construction, which sits alongside the raw Response in the
         * call state.
         */
        public JsonApi.JsonApiDocument<Identity> getResponse() {
            return response;
        }
    }
}
