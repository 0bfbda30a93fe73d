package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCall;
import com.lanmezo.universal.api.JsonApi;

/**
 * Receives the outcome of an FCM token update.
 */
public interface FcmTokenUpdateListener {
    void onTokenUpdateFailed(TokenUpdateFailure call);

    void onTokenUpdated(TokenUpdateSuccess call);

    class TokenUpdateFailure extends ApiCall<JsonApi.JsonApiDocument<Identity>> {
        protected TokenUpdateFailure() {
            super();
        }

        protected TokenUpdateFailure(CallState<JsonApi.JsonApiDocument<Identity>> callState) {
            super(callState);
        }
    }

    class TokenUpdateSuccess extends ApiCall<JsonApi.JsonApiDocument<Identity>> {
        /**
         * The token is not kept. Only the call state is stored.
         */
        protected TokenUpdateSuccess(CallState<JsonApi.JsonApiDocument<Identity>> callState, String token) {
            super(callState);
        }
    }
}
