/*
 * Receives the result of marking a recording completed. Each callback gets an ApiCall wrapper over
 * the Retrofit call, response and error for a JSON:API Recording document.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCall;
import com.lanmezo.universal.api.JsonApi;

/**
 * Outcome of AgentManager.completeRecording, which marks a recording completed.
 */
public interface RecordingStopListener {

    void onSuccess(RecordingStopSuccess call);

    void onFailure(RecordingStopCall call);


    class RecordingStopCall extends ApiCall<JsonApi.JsonApiDocument<Recording>> {

        /**
         * Without a call state, callOf, responseOf and errorOf all return null.
         */
        protected RecordingStopCall(Recording recording) {
            super();
        }

        protected RecordingStopCall(CallState<JsonApi.JsonApiDocument<Recording>> callState, Recording recording) {
            super(callState);
        }
    }

    /**
     * Exposes the result only through the inherited responseOf, callOf and errorOf accessors.
     */
    class RecordingStopSuccess extends ApiCall<JsonApi.JsonApiDocument<Recording>> {

        protected RecordingStopSuccess(CallState<JsonApi.JsonApiDocument<Recording>> callState, Recording recording) {
            super(callState);
        }
    }

}
