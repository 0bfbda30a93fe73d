/*
 * Receives the result of marking a recording started. Each callback gets an ApiCall wrapper over
 * the Retrofit call, response and error for a JSON:API Recording document.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCall;
import com.lanmezo.universal.api.JsonApi;

/**
 * Outcome of AgentManager.updateRecording, which marks a recording started.
 */
public interface RecordingStartListener {

    void onSuccess(RecordingStartSuccess call);

    void onFailure(RecordingStartCall call);


    class RecordingStartCall extends ApiCall<JsonApi.JsonApiDocument<Recording>> {

        /**
         * Without a call state, callOf, responseOf and errorOf all return null.
         */
        protected RecordingStartCall(Recording recording) {
            super();
        }

        protected RecordingStartCall(CallState<JsonApi.JsonApiDocument<Recording>> callState, Recording recording) {
            super(callState);
        }
    }

    /**
     * Exposes the result only through the inherited responseOf, callOf and errorOf accessors.
     */
    class RecordingStartSuccess extends ApiCall<JsonApi.JsonApiDocument<Recording>> {

        protected RecordingStartSuccess(CallState<JsonApi.JsonApiDocument<Recording>> callState, Recording recording) {
            super(callState);
        }
    }

}
