/*
 * Holds the agent's session state, serialised under Moshi field names. It combines the token and
 * environment from sign-in with identity details and provider settings from the server. create
 * sets env and token, setIdentity copies identity attributes and applyIncluded copies provider
 * settings. The last two return this, so they can be chained after create.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.api.JsonApi;
import com.lanmezo.universal.internal.callhelpers.CallUtils;
import com.squareup.moshi.Json;

import java.util.Date;

import lombok.Getter;

public class AgentProfile {
    @Json(name = "env")
    private Environment env;
    @Json(name = "token")
    private String token;
    @Json(name = "login")
    private String login;
    @Json(name = "name")
    private String name;
    @Json(name = "language")
    private String language;
    @Json(name = "email")
    private String email;
    @Json(name = "phone")
    private String phone;
    @Json(name = "registration")
    private Date registrationDate;
    @Json(name = "connection")
    private Date lastConnectionDate;
    @Json(name = "requireConsent")
    private boolean requireConsent;
    @Getter
    @Json(name = "recording")
    private boolean recording;

    @Json(name = "chatTranscript")
    private boolean chatTranscript;
    @Getter
    @Json(name = "fcmToken")
    private String fcmToken;
    @Json(name = "appId")
    @Getter
    private String appId;
    @Getter
    @Json(name = "hap")
    private String hap;
    @Getter
    @Json(name = "deadPartyTimeout")
    private int deadPartyTimeout;

    /**
     * token is the request's id, which stays null on a request built locally with
     * AuthorizationRequestBuilder. Pass the request read from the server's reply so the token is
     * set.
     */
    static AgentProfile create(AuthorizationRequest authorizationRequest, Environment environment) {
        final AgentProfile profile = new AgentProfile();
        profile.env = environment;
        profile.token = authorizationRequest.getId();
        return profile;
    }

    public boolean isChatTranscript() {
        return chatTranscript;
    }

    /**
     * Falls back to PROD when env is null, for example when a profile is deserialized without an
     * env field.
     */
    public Environment getEnvironment() {
        if (env == null) {
            return Environment.PROD;
        } else {
            return env;
        }
    }

    public String getLogin() {
        return login;
    }

    public String getName() {
        return name;
    }

    public String getToken() {
        return token;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    /**
     * Overwrites every identity-derived field, including fcmToken, so a token set earlier through
     * setFcmToken is replaced. identity.attributes must not be null.
     */
    AgentProfile setIdentity(Identity identity) {
        final Identity.IdentityAttributes attributes = identity.attributes;
        login = attributes.login;
        name = attributes.displayName;
        language = attributes.language;
        email = attributes.email;
        phone = attributes.phoneNumber;
        fcmToken = attributes.fcmToken;
        registrationDate = attributes.registeredAt;
        lastConnectionDate = attributes.connectedAt;
        // The boxed Booleans may be null, and Boolean.TRUE.equals maps both null and false to
        // false.
        requireConsent = Boolean.TRUE.equals(attributes.requireConsent);
        recording = Boolean.TRUE.equals(attributes.recording);
        return this;
    }

    /**
     * A null array leaves the provider fields unchanged. Otherwise only the first Provider found
     * is applied.
     */
    AgentProfile applyIncluded(JsonApi.Entity[] included) {
        if (included == null) {
            return this;
        }
        for (JsonApi.Entity entity : included) {
            if (entity instanceof Provider) {
                applyProvider((Provider) entity);
                break;
            }
        }
        return this;
    }

    private void applyProvider(Provider provider) {
        final Provider.ProviderAttributes attributes = provider.attributes;
        appId = attributes.appId;
        // hap is the provider's rtcc-env and hap-path joined through CallUtils.joinPaths.
        hap = CallUtils.joinPaths(attributes.rtccEnv, attributes.hapPath);
        chatTranscript = attributes.chatTranscript;
        deadPartyTimeout = attributes.deadpartyTimeout;
    }
}
