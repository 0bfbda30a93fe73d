package com.lanmezo.universal.internal.model;

/**
 * The other party's answer to a location request: active while it sends LOCATION, inactive once it
 * denied the request.
 */
public class GpsRequest {

    private final boolean active;

    GpsRequest(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }
}
