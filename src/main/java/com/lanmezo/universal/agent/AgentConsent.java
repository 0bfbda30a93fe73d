/*
 * Moshi model of the consent resource embedded in an identity response, whose attributes hold the
 * consent text, labels, EULA link and version. AgentContext finds it in the included entities by
 * type and id.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

import java.util.Date;

public class AgentConsent implements JsonApi.Entity {

    @Json(name = "id")
    String id;

    @Json(name = "type")
    String type;

    @Json(name = "attributes")
    ConsentAttributes attributes;

    @Override
    public String getId() {
        return id;
    }

    /**
     * Returns the constant agent-consents rather than the deserialized type field.
     */
    @Override
    public String getType() {
        return "agent-consents";
    }

    /**
     * Plain text and date fields read from the consent's JSON:API attributes object.
     */
    static class ConsentAttributes {
        @Json(name = "language")
        String language;
        @Json(name = "title")
        String title;
        @Json(name = "description")
        String description;
        @Json(name = "eula-link")
        String eulaLink;
        @Json(name = "accept-label")
        String acceptLabel;
        @Json(name = "decline-label")
        String declineLabel;
        @Json(name = "link-label")
        String linkLabel;
        @Json(name = "eula-version")
        String eulaVersion;
        @Json(name = "copyright")
        String copyright;
        @Json(name = "created-at")
        Date createdAt;
        @Json(name = "updated-at")
        Date updatedAt;
    }
}
