/*
 * Callback pair for loading the agent profile. onSuccess receives the identity call state together
 * with the built AgentProfile, while onFailure receives only a call state.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCall;
import com.lanmezo.universal.api.JsonApi;

public interface AgentProfileListener {
    void onSuccess(AgentProfileSuccess success);

    void onFailure(AgentProfileCall call);

    /**
     * Extends the raw ApiCall type, so its payload is untyped.
     */
    class AgentProfileCall extends ApiCall {

        protected AgentProfileCall(CallState state) {
            super(state);
        }
    }

    class AgentProfileSuccess extends ApiCall<JsonApi.JsonApiDocument<Identity>> {

        final AgentProfile profile;

        protected AgentProfileSuccess(CallState<JsonApi.JsonApiDocument<Identity>> state, AgentProfile profile) {
            super(state);
            this.profile = profile;
        }
    }
}
