/*
 * Moshi model of a pincodes resource in JSON:API shape, with an id, attributes, and relationships
 * to a usecase and a case report. Code's constructor reads it field by field and maps its
 * package-private Media onto Code.Media.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

public class Pincode implements JsonApi.Entity {

    @Json(name = "type")
    String type;

    @Json(name = "id")
    String id;

    @Json(name = "attributes")
    PincodeAttributes attributes;

    @Json(name = "relationships")
    PincodeRelationships relationships;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getType() {
        // Returns a fixed type, so the deserialized type field is never read here.
        return "pincodes";
    }

    enum Media {
        @Json(name = "sms")
        SMS,
        @Json(name = "email")
        EMAIL,
        @Json(name = "url")
        URL
    }

    public static class PincodeAttributes {
        @Json(name = "country-code")
        String countryCode;
        @Json(name = "action")
        String action;
        @Json(name = "mpi")
        String mpi;
        @Json(name = "reference")
        String reference;
        @Json(name = "recipient")
        String recipient;
        /**
         * The JSON key guest-url is stored in the field url, which Code copies as its url.
         */
        @Json(name = "guest-url")
        String url;
        @Json(name = "media")
        Media media;
    }

    public static class PincodeRelationships {
        @Json(name = "usecase")
        public JsonApi.JsonApiDocument<JsonApi.ResourceIdentifier> usecase;
        @Json(name = "case-report")
        public JsonApi.JsonApiDocument<JsonApi.ResourceIdentifier> caseReport;
    }

}
