/*
 * Request body that cancels an agent request: it serializes as an "agent_request" object with the
 * given id and the fixed status "attendee_cancel".
 */
package com.lanmezo.universal.guest;

import com.squareup.moshi.Json;

class CancelAgentRequestBody {

    public static class CancelAgentRequestData {
        @Json(name = "status")
        String status = "attendee_cancel";
        @Json(name = "id")
        String id;

        CancelAgentRequestData(final String id) {
            this.id = id;
        }

    }

    @Json(name = "agent_request")
    private CancelAgentRequestData data;

    CancelAgentRequestBody(final String requestId) {
        this.data = new CancelAgentRequestData(requestId);
    }

}
