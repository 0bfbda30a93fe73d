package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCall;
import com.lanmezo.universal.api.JsonApi;

/**
 * Receives the provider list and single-provider lookup calls.
 */
public interface ProviderCallbacks {
    void onProvidersLoaded(ProviderListCall call);

    void onProviderLookup(ProviderLookupCall call);

    class ProviderListCall extends ApiCall<JsonApi.JsonApiDocument<Identity>> {
        protected ProviderListCall() {
            super();
        }

        protected ProviderListCall(CallState<JsonApi.JsonApiDocument<Identity>> callState) {
            super(callState);
        }
    }

    class ProviderLookupCall extends ApiCall<JsonApi.JsonApiDocument<Identity>> {
        /**
         * The lookup key is not kept. Only the call state is stored.
         */
        protected ProviderLookupCall(CallState<JsonApi.JsonApiDocument<Identity>> callState, String key) {
            super(callState);
        }
    }
}
