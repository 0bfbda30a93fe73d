/*
 * Callbacks for creating or updating a recording. Success carries the call state and the resulting
 * Recording, while failure carries a RecordingCall that may have no state.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCall;
import com.lanmezo.universal.api.JsonApi;

public interface RecordingListener {
    void onSuccess(RecordingSuccess success);

    void onFailure(RecordingCall call);

    class RecordingCall extends ApiCall<JsonApi.JsonApiDocument<Recording>> {

        /**
         * Builds a call without any CallState.
         */
        protected RecordingCall() {
            super();
        }

        protected RecordingCall(CallState<JsonApi.JsonApiDocument<Recording>> state) {
            super(state);
        }
    }

    class RecordingSuccess extends ApiCall<JsonApi.JsonApiDocument<Recording>> {
        /**
         * Recording handed over at construction and returned by getRecording.
         */
        final Recording recording;

        protected RecordingSuccess(CallState<JsonApi.JsonApiDocument<Recording>> state, Recording recording) {
            super(state);
            this.recording = recording;
        }

        public Recording getRecording() {
            return recording;
        }
    }
}
