/*
 * Stores the agent profile, code, consent and use-case list as JSON strings in one private
 * SharedPreferences file, converting them with a lazily obtained Moshi. Each load reads its key
 * and returns null when the value is absent or empty. When the value fails to parse, the load
 * copies the raw string to an underscore-prefixed backup key, removes the main key, logs the error
 * and returns null, so the bad value is not parsed again on the next load. Each save writes JSON,
 * or removes the key when given null, and returns its argument. All writes use apply(), which
 * updates memory at once and writes to disk asynchronously.
 */
package com.lanmezo.universal.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.util.LazyValue;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.lang.reflect.ParameterizedType;
import java.util.List;

class AgentPrefs {
    private final SharedPreferences prefs;
    /**
     * Resolved through get() on every load and save rather than in the constructor, so Moshi is
     * built only when first needed.
     */
    private final LazyValue<Moshi> moshiSource;


    AgentPrefs(Context context, LazyValue<Moshi> moshiSource) {
        // Uses the application context, so holding these prefs does not retain an Activity. The
        // file name fixes where every key lives, so renaming it leaves earlier data unread.
        this.prefs = context.getApplicationContext().getSharedPreferences("universal_agent_2", Context.MODE_PRIVATE);
        this.moshiSource = moshiSource;
    }

    /**
     * Returns null for a missing value, an empty value and a value that fails to parse, so callers
     * cannot tell these cases apart.
     */
    AgentProfile loadAgent() {
        final String identityJson = prefs.getString("identity", null);
        if (TextUtils.isEmpty(identityJson)) {
            return null;
        }
        try {
            return moshiSource.get().adapter(AgentProfile.class).fromJson(identityJson);
        } catch (Exception e) {
            // Unreadable value: keep a copy under a backup key and drop it
            prefs.edit()
                    .putString("_identity", identityJson)
                    .remove("identity")
                    .apply();
            UniversalSdk.getLogger().error(e);
            return null;
        }
    }

    /**
     * Same contract as loadAgent, using "code" with "_code" as the backup key.
     */
    Code loadCode() {
        final String codeJson = prefs.getString("code", null);
        if (TextUtils.isEmpty(codeJson)) {
            return null;
        }
        try {
            return moshiSource.get().adapter(Code.class).fromJson(codeJson);
        } catch (Exception e) {
            prefs.edit()
                    .putString("_code", codeJson)
                    .remove("code")
                    .apply();
            UniversalSdk.getLogger().error(e);
            return null;
        }
    }

    /**
     * Same contract as loadAgent, using "consent" with "_consent" as the backup key.
     */
    AgentConsent loadConsent() {
        final String consentJson = prefs.getString("consent", null);
        if (TextUtils.isEmpty(consentJson)) {
            return null;
        }
        try {
            return moshiSource.get().adapter(AgentConsent.class).fromJson(consentJson);
        } catch (Exception e) {
            prefs.edit()
                    .putString("_consent", consentJson)
                    .remove("consent")
                    .apply();
            UniversalSdk.getLogger().error(e);
            return null;
        }
    }

    /**
     * Follows the same contract as the other loads, but logs before writing the backup; the stored
     * result is the same.
     */
    List<Usecase> loadUsecases() {
        final String usecasesJson = prefs.getString("usecases", null);
        if (TextUtils.isEmpty(usecasesJson)) {
            return null;
        }
        try {
            // The List<Usecase> type is built at run time because a generic class literal cannot
            // be written, and Moshi needs the element type to decode each item.
            ParameterizedType listType = Types.newParameterizedType(List.class, Usecase.class);
            return moshiSource.get().<List<Usecase>>adapter(listType).fromJson(usecasesJson);
        } catch (Exception e) {
            UniversalSdk.getLogger().error(e);
            prefs.edit()
                    .putString("_usecases", usecasesJson)
                    .remove("usecases")
                    .apply();
            return null;
        }
    }

    /**
     * Null clears the stored profile. Otherwise the profile is serialized and stored under
     * identity, and the same instance is returned.
     */
    AgentProfile saveAgent(AgentProfile agent) {
        if (agent == null) {
            prefs.edit().remove("identity").apply();
            return null;
        } else {
            final String json = moshiSource.get().adapter(AgentProfile.class).toJson(agent);
            prefs.edit().putString("identity", json).apply();
            return agent;
        }
    }

    /**
     * Same pattern as saveAgent: null removes the key, and any other value is written as JSON and
     * returned.
     */
    Code saveCode(Code code) {
        if (code == null) {
            prefs.edit().remove("code").apply();
            return null;
        } else {
            final String json = moshiSource.get().adapter(Code.class).toJson(code);
            prefs.edit().putString("code", json).apply();
            return code;
        }
    }

    List<Usecase> saveUsecases(List<Usecase> usecases) {
        if (usecases == null) {
            prefs.edit().remove("usecases").apply();
            return null;
        } else {
            // Uses the same runtime list type as loadUsecases, so saved JSON reads back through a
            // matching adapter.
            final ParameterizedType listType = Types.newParameterizedType(List.class, Usecase.class);
            final String json = moshiSource.get().adapter(listType).toJson(usecases);
            prefs.edit().putString("usecases", json).apply();
            return usecases;
        }
    }

    /**
     * Null removes the consent. Otherwise the consent is stored as JSON and the argument is
     * returned.
     */
    AgentConsent saveConsent(AgentConsent consent) {
        if (consent == null) {
            prefs.edit().remove("consent").apply();
            return null;
        } else {
            final String json = moshiSource.get().adapter(AgentConsent.class).toJson(consent);
            prefs.edit().putString("consent", json).apply();
            return consent;
        }
    }
}
