/*
 * Moshi model of a location entity found among the included resources of an identity response.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

public class Location implements JsonApi.Entity {
    @Json(name = "type")
    String type = "locations";

    /**
     * The id, not the name, is the last part of the ACD hash that AgentContext builds.
     */
    @Json(name = "id")
    String id;

    @Json(name = "attributes")
    LocationAttributes attributes;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getType() {
        return type;
    }

    static class LocationAttributes {
        @Json(name = "name")
        String name;
    }
}
