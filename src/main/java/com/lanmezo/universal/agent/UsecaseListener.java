/*
 * Callbacks for fetching a use case through AgentApi.getUsecase. Success carries the call state
 * with the Usecase, while failure carries a UsecaseCall that may have no state.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCall;
import com.lanmezo.universal.api.JsonApi;

public interface UsecaseListener {
    void onSuccess(UsecaseSuccess success);

    void onFailure(UsecaseCall call);

    class UsecaseCall extends ApiCall<JsonApi.JsonApiDocument<Usecase>> {

        /**
         * Builds a call without any CallState.
         */
        protected UsecaseCall() {
        }

        protected UsecaseCall(CallState<JsonApi.JsonApiDocument<Usecase>> state) {
            super(state);
        }
    }

    class UsecaseSuccess extends ApiCall<JsonApi.JsonApiDocument<Usecase>> {
        /**
         * Usecase handed over at construction and returned by getUsecase.
         */
        final Usecase usecase;

        protected UsecaseSuccess(CallState<JsonApi.JsonApiDocument<Usecase>> state, Usecase usecase) {
            super(state);
            this.usecase = usecase;
        }

        public Usecase getUsecase() {
            return usecase;
        }
    }
}
