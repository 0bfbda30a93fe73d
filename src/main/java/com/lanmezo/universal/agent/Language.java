/*
 * Moshi model of a language entity found among the included resources of an identity response.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

public class Language implements JsonApi.Entity {
    @Json(name = "type")
    String type = "languages";

    @Json(name = "id")
    String id;

    @Json(name = "attributes")
    LanguageAttributes attributes;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getType() {
        return type;
    }

    /**
     * code is the middle part of the ACD hash that AgentContext builds, with -1 used when no
     * language matches.
     */
    static class LanguageAttributes {
        @Json(name = "number")
        int number;
        @Json(name = "code")
        String code;
    }
}
