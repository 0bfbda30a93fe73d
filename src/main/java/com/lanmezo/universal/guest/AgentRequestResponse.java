/*
 * Response body of an agent request call, with the details nested under the "agent_request" key.
 * Id, status, waiting time and partner are public; uid, case, product and reference stay
 * package-private.
 */
package com.lanmezo.universal.guest;

import com.squareup.moshi.Json;

public class AgentRequestResponse {
    public static class AgentRequestDetails {
        @Json(name = "id")
        public String id;
        @Json(name = "status")
        public String status;
        /**
         * A missing waiting_time leaves the int at 0.
         */
        @Json(name = "waiting_time")
        public int estimatedTime;
        @Json(name = "partner")
        public String partner;

        @Json(name = "uid")
        String uid;
        @Json(name = "case")
        String caseId;
        @Json(name = "product")
        int productId;
        @Json(name = "reference")
        String reference;
    }
    @Json(name = "agent_request")
    AgentRequestDetails data;

    public AgentRequestDetails getData() {
        return data;
    }

}
