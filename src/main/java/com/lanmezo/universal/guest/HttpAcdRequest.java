/*
 * Client-side snapshot of an agent request: its id, optional uri, estimated waiting time and
 * server status. The raw status string is kept for toString, while the constructor maps it once to
 * a RequestStatus, which isPending then classifies.
 */
package com.lanmezo.universal.guest;

public class HttpAcdRequest {
    /**
     * All possible status of an ACD request.
     */
    public enum RequestStatus {

        /**
         * The {@link HttpAcdRequest} has no status at all
         */
        UNKNOWN(""),
        /**
         * The request is pending and is waiting for processing
         */
        ATTENDEE_REQUEST("attendee_request"),
        /**
         * Service failure
         */
        SERVICE_CLOSED("service_closed"),
        /**
         * Service failure
         */
        SERVICE_UNAVAILABLE("service_unavailable"),
        /**
         * Service failure
         */
        AGENT_UNAVAILABLE("agent_unavailable"),
        /**
         * The request is being processed
         */
        WAITING_TIME("waiting_time");

        /**
         * Exact, case-sensitive match against each constant's value. Null or an unlisted string
         * such as "closed" gives UNKNOWN.
         */
        public static RequestStatus fromValue(final String value) {
            for (RequestStatus status : RequestStatus.values()) {
                if (status.value.equals(value)) {
                    return status;
                }
            }
            return UNKNOWN;
        }

        private final String value;

        RequestStatus(final String value) {
            this.value = value;
        }
    }
    private final String requestId;
    /**
     * May be null; cancelRequest then falls back to the id-based endpoint.
     */
    private final String uri;
    private final int estimatedTime;
    private final String rawStatus;
    private final RequestStatus status;

    public HttpAcdRequest(final String requestId, final String uri, final int estimatedTime, final String rawStatus) {
        this.requestId = requestId;
        this.uri = uri;
        this.estimatedTime = estimatedTime;
        this.rawStatus = rawStatus;
        this.status = RequestStatus.fromValue(rawStatus);
    }

    public int getEstimatedTime() {
        return estimatedTime;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * Pending covers the two waiting statuses and UNKNOWN, so a missing or unrecognised status
     * keeps the request pending. Only SERVICE_CLOSED, SERVICE_UNAVAILABLE and AGENT_UNAVAILABLE
     * count as finished.
     */
    public boolean isPending() {
        switch (status) {
            case ATTENDEE_REQUEST:
            case WAITING_TIME:
            case UNKNOWN:
                return true;
            default:
                return false;
        }
    }

    public String getUri() {
        return uri;
    }

    public RequestStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "HttpAcdRequest{" +
                "id='" + requestId + '\'' +
                ", estimatedTime=" + estimatedTime +
                ", rawStatus='" + rawStatus + '\'' +
                ", status=" + status +
                '}';
    }
}
