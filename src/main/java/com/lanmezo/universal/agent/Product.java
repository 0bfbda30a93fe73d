/*
 * Moshi model of the guest product entity that AgentContext uses to pick and hash the ACD use
 * case.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

public class Product implements JsonApi.Entity {
    @Json(name = "type")
    String type = "products";

    @Json(name = "id")
    String id;

    @Json(name = "attributes")
    ProductAttributes attributes;

    @Json(name = "relationships")
    ProductRelationships relationships;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getType() {
        return type;
    }

    /**
     * usecase names the ACD use case, and AgentContext adds its id to the use cases it keeps.
     */
    public static class ProductRelationships {
        @Json(name = "usecase")
        public JsonApi.JsonApiDocument<JsonApi.ResourceIdentifier> usecase;
    }

    static class ProductAttributes {
        @Json(name = "number")
        int number;

        @Json(name = "name")
        String name;

        /**
         * Forms the first part of the ACD hash, to which a language code and location id may be
         * appended.
         */
        @Json(name = "hash-value")
        String hashValue;
    }
}
