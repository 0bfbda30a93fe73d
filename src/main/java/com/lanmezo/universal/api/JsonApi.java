package com.lanmezo.universal.api;

import android.text.TextUtils;

import com.squareup.moshi.Json;

/**
 * JSON:API model: a document carries its primary data under "data" and related resources under
 * "included"; each resource is told apart by its "type" and identified by its "id". Relationships
 * are documents holding resource identifiers. Parse it with ApiFactory's Moshi, which decodes the
 * included entities by their type.
 */
public final class JsonApi {

    private JsonApi() {
    }

    /**
     * A resource of the included array. DEFAULT stands for a resource whose type is unknown.
     */
    public interface Entity {
        String getId();

        String getType();

        Entity DEFAULT = new Entity() {
            @Override
            public String getId() {
                return null;
            }

            @Override
            public String getType() {
                return null;
            }
        };
    }

    public static class JsonApiDocument<T> {
        @Json(name = "data")
        T data;
        @Json(name = "included")
        Entity[] included;

        public JsonApiDocument() {
        }

        public Entity[] getIncluded() {
            return included;
        }

        /**
         * The primary data, or null for a null document.
         */
        public static <T> T dataOf(JsonApiDocument<T> document) {
            return document != null ? document.data : null;
        }
    }

    public static class ResourceIdentifier {
        @Json(name = "type")
        String type;
        @Json(name = "id")
        String id;

        public static ResourceIdentifier of(String id, String type) {
            ResourceIdentifier identifier = new ResourceIdentifier();
            identifier.id = id;
            identifier.type = type;
            return identifier;
        }

        public String getId() {
            return id;
        }

        public String getType() {
            return type;
        }

        public boolean isType(String type) {
            return TextUtils.equals(this.type, type);
        }

        /**
         * True when the entity has this identifier's type and id.
         */
        public boolean matches(Entity entity) {
            return entity != null && TextUtils.equals(type, entity.getType()) && TextUtils.equals(id, entity.getId());
        }
    }

    public static <T> JsonApiDocument<T> wrap(T data) {
        JsonApiDocument<T> document = new JsonApiDocument<>();
        document.data = data;
        return document;
    }
}
