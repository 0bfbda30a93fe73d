package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCall;
import com.lanmezo.universal.api.JsonApi;

/**
 * Recording outcome listener. Success receives the stop request and failure receives the start
 * request.
 */
public interface RecordingStopListener {

    void onSuccess(RecordingStopRequest call);

    void onFailure(RecordingStartRequest call);


    /**
     * The Recording argument is not kept. Only the call state is stored.
     */
    class RecordingStartRequest extends ApiCall<JsonApi.JsonApiDocument<Recording>> {

        protected RecordingStartRequest(Recording recording) {
            super();
        }

        protected RecordingStartRequest(CallState<JsonApi.JsonApiDocument<Recording>> callState, Recording recording) {
            super(callState);
        }
    }

    class RecordingStopRequest extends ApiCall<JsonApi.JsonApiDocument<Recording>> {

        protected RecordingStopRequest(CallState<JsonApi.JsonApiDocument<Recording>> callState, Recording recording) {
            super(callState);
        }
    }

}
