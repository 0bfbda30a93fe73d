/*
 * Moshi model of the provider entity from which AgentProfile.applyIncluded copies its call
 * settings.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

public class Provider implements JsonApi.Entity {
    @Json(name = "id")
    String id;

    @Json(name = "type")
    String type = "providers";

    @Json(name = "attributes")
    ProviderAttributes attributes;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getType() {
        return type;
    }

    /**
     * AgentProfile.applyProvider reads appId, hapPath, rtccEnv, chatTranscript and
     * deadpartyTimeout from these attributes.
     */
    static class ProviderAttributes {
        @Json(name = "name")
        String name;
        @Json(name = "hap-path")
        String hapPath;
        @Json(name = "rtcc-env")
        String rtccEnv;
        @Json(name = "chat")
        boolean chat;
        @Json(name = "chat-transcript")
        boolean chatTranscript;
        @Json(name = "ocr-transcript")
        boolean ocrTranscript;
        @Json(name = "deadparty-timeout")
        int deadpartyTimeout;
        @Json(name = "webapp-id")
        String appId;
    }
}
