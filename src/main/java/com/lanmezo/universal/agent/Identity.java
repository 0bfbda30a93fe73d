/*
 * Moshi model of the agent identity resource. It is used both to read identity responses and as
 * the body of updateIdentity. IdentityBuilder creates an outgoing identity whose attributes carry
 * only the OS version, FCM token and Google app id, leaving id and relationships null. Incoming
 * identities fill attributes from the server, and relationships hold the references that
 * AgentContext resolves against the included entities.
 */
package com.lanmezo.universal.agent;

import android.content.Context;
import android.os.Build;

import com.lanmezo.universal.R;
import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

import java.util.Date;

public class Identity {
    @Json(name = "id")
    String id;

    @Json(name = "type")
    String type = "identities";

    @Json(name = "attributes")
    IdentityAttributes attributes;

    @Json(name = "relationships")
    IdentityRelationships relationships;

    /**
     * No-argument constructor for deserialization. It leaves attributes and relationships null.
     */
    private Identity() {
    }

    /**
     * osVersion is read from the running device at build time, and all other attributes stay null.
     */
    private Identity(IdentityBuilder builder) {
        this.attributes = new IdentityAttributes();
        this.attributes.osVersion = String.valueOf(Build.VERSION.SDK_INT);
        this.attributes.fcmToken = builder.fcmToken;
        this.attributes.googleAppId = builder.googleAppId;
    }

    public static class IdentityBuilder {
        private String fcmToken;
        private String googleAppId;

        /**
         * The Google app id comes from the google_app_id string resource. The FCM token stays null
         * unless setFcmToken is called.
         */
        public IdentityBuilder(Context context) {
            googleAppId = context.getString(R.string.google_app_id);
        }

        public IdentityBuilder setFcmToken(String fcmToken) {
            this.fcmToken = fcmToken;
            return this;
        }

        public Identity build() {
            return new Identity(this);
        }
    }

    static class IdentityAttributes {
        @Json(name = "test")
        Boolean isTest;

        /**
         * Sent under the JSON name reference, as is googleAppId in AuthorizationRequest.
         */
        @Json(name = "reference")
        String googleAppId;

        @Json(name = "type")
        String type;
        @Json(name = "login")
        String login;
        @Json(name = "device")
        String device;
        @Json(name = "os-version")
        String osVersion;
        @Json(name = "registered-at")
        Date registeredAt;
        @Json(name = "connected-at")
        Date connectedAt;

        @Json(name = "fcm-token")
        String fcmToken;
        @Json(name = "displayname")
        String displayName;
        @Json(name = "language")
        String language;
        @Json(name = "email-address")
        String email;
        @Json(name = "phone-number")
        String phoneNumber;

        @Json(name = "accept-consent")
        String acceptConsent;

        /**
         * Boxed so a missing value stays null; AgentProfile.setIdentity treats null as false.
         */
        @Json(name = "require-consent")
        Boolean requireConsent;

        @Json(name = "recording")
        Boolean recording;
    }

    /**
     * Each field is a JSON:API relationship object whose data holds a ResourceIdentifier, or an
     * array of them for usecases.
     */
    static class IdentityRelationships {

        @Json(name = "consent")
        JsonApi.JsonApiDocument<JsonApi.ResourceIdentifier> consent;

        @Json(name = "usecases")
        JsonApi.JsonApiDocument<JsonApi.ResourceIdentifier[]> usecases;

        @Json(name = "guest-product")
        JsonApi.JsonApiDocument<JsonApi.ResourceIdentifier> guestProduct;
        @Json(name = "guest-language")
        JsonApi.JsonApiDocument<JsonApi.ResourceIdentifier> guestLanguage;
        @Json(name = "guest-location")
        JsonApi.JsonApiDocument<JsonApi.ResourceIdentifier> guestLocation;
        @Json(name = "pincode")
        JsonApi.JsonApiDocument<JsonApi.ResourceIdentifier> pincode;
    }
}
