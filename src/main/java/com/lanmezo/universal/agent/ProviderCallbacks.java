package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCall;
import com.lanmezo.universal.api.JsonApi;

/**
 * Receives the provider list and single-provider lookup calls.
 */
public interface ProviderCallbacks {
    void onProvidersLoaded(ProviderListCall call);

    void onProviderLookup(ProviderLookupCall call);

    class ProviderListCall extends ApiCall<JsonApi.Document<Identity>> {
        protected ProviderListCall() {
            super();
        }

        protected ProviderListCall(CallState<JsonApi.Document<Identity>> callState) {
            super(callState);
        }
    }

    class ProviderLookupCall extends ApiCall<JsonApi.Document<Identity>> {
        /**
         * The lookup key is not kept. Only the call state is stored.
         */
        protected ProviderLookupCall(CallState<JsonApi.Document<Identity>> callState, String key) {
            super(callState);
        }
    }
}
