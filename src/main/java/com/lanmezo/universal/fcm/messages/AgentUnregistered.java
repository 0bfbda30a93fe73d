/*
 * Payload of the "agent-unregistered" message: an authorization token that is compared with an
 * agent profile's token.
 */
package com.lanmezo.universal.fcm.messages;

import android.text.TextUtils;

import com.lanmezo.universal.agent.AgentProfile;
import com.squareup.moshi.Json;

public class AgentUnregistered {

    @Json(name = "authorization-token")
    private String token;

    /**
     * False when either the profile or the message token is null; otherwise the two tokens must be
     * equal.
     */
    public boolean matches(final AgentProfile profile) {
        if (profile == null) {
            return false;
        }
        return token != null && TextUtils.equals(token, profile.getToken());
    }

}
