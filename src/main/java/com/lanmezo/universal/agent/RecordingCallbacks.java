package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCall;
import com.lanmezo.universal.api.JsonApi;

/**
 * Recording outcome listener. Success receives the stop call and failure receives the start call.
 */
public interface RecordingCallbacks {

    void onSuccess(RecordingStopCall call);

    void onFailure(RecordingStartCall call);


    /**
     * The Recording argument is not kept. Only the call state is stored.
     */
    class RecordingStartCall extends ApiCall<JsonApi.JsonApiDocument<Recording>> {

        protected RecordingStartCall(Recording recording) {
            super();
        }

        protected RecordingStartCall(CallState<JsonApi.JsonApiDocument<Recording>> callState, Recording recording) {
            super(callState);
        }
    }

    class RecordingStopCall extends ApiCall<JsonApi.JsonApiDocument<Recording>> {

        protected RecordingStopCall(CallState<JsonApi.JsonApiDocument<Recording>> callState, Recording recording) {
            super(callState);
        }
    }

}
