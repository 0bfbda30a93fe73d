/*
 * Builds the body of the authorization-token request sent through
 * AgentApi.createAuthorizationToken. The builder reads the Google app id from resources and the
 * current FCM token from UniversalSdk. setFcmToken can replace that token and setTemporaryToken
 * adds the temporary token. build copies these values into attributes along with the device model
 * and OS SDK level.
 */
package com.lanmezo.universal.agent;

import android.content.Context;
import android.os.Build;

import com.lanmezo.universal.R;
import com.lanmezo.universal.UniversalSdk;
import com.squareup.moshi.Json;

public class AuthorizationRequest {
    @Json(name = "type")
    final String type;
    @Json(name = "id")
    String id;
    @Json(name = "attributes")
    final AuthorizationRequestAttributes attributes;

    public String getId() {
        return id;
    }

    /**
     * The type is fixed and id starts null; id only gets a value when the server's reply is
     * deserialized. The attributes copy the builder's values at build time, so later builder
     * changes do not affect a built request.
     */
    private AuthorizationRequest(AuthorizationRequestBuilder builder) {
        this.type = "authorization-tokens";
        this.id = null;
        this.attributes = new AuthorizationRequestAttributes(
                builder.temporaryToken,
                builder.fcmToken,
                builder.googleAppId);
    }

    public static class AuthorizationRequestBuilder {
        private String temporaryToken;
        private String fcmToken;
        private String googleAppId;

        /**
         * Needs a Context for the google_app_id string resource. It reads the FCM token from
         * UniversalSdk.getInstance() once, at construction.
         */
        public AuthorizationRequestBuilder(Context context) {
            googleAppId = context.getString(R.string.google_app_id);
            fcmToken = UniversalSdk.getInstance().getFcmToken();
        }

        public AuthorizationRequestBuilder setFcmToken(String fcmToken) {
            this.fcmToken = fcmToken;
            return this;
        }

        public AuthorizationRequestBuilder setTemporaryToken(String temporaryToken) {
            this.temporaryToken = temporaryToken;
            return this;
        }

        public AuthorizationRequest build() {
            return new AuthorizationRequest(this);
        }
    }

    static class AuthorizationRequestAttributes {
        @Json(name = "temporary-token")
        final String temporaryToken;
        @Json(name = "fcm-token")
        final String fcmToken;
        @Json(name = "reference")
        final String googleAppId;
        /**
         * Captured as strings when the attributes object is created. String.valueOf turns a null
         * model into the text null.
         */
        @Json(name = "device")
        final String model = String.valueOf(Build.MODEL);
        @Json(name = "os-version")
        final String os = String.valueOf(Build.VERSION.SDK_INT);

        AuthorizationRequestAttributes(String temporaryToken, String fcmToken, String googleAppId) {
            this.temporaryToken = temporaryToken;
            this.fcmToken = fcmToken;
            this.googleAppId = googleAppId;
        }
    }
}
