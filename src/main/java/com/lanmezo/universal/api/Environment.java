/*
 * Defines the server environments, each with a short key used for name lookup and a built-in API
 * base URL that can be replaced at run time.
 */
package com.lanmezo.universal.api;

import android.text.TextUtils;

import androidx.annotation.Keep;

import java.util.regex.Pattern;

@Keep
public enum Environment {
    PROD("prod", "https://api.service.example/api/"),
    PPR("ppr", "https://api-ppr.service.example/api/"),
    QUALIF("qualif", "https://api-qualif.service.example/api/");

    private final String value;
    private String baseUrl;
    private Pattern pattern;
    private String overrideBaseUrl;

    Environment(String value, String baseUrl) {
        this.value = value;
        this.baseUrl = baseUrl;
    }

    // Picks the first environment whose value appears as a whole word in the name, PROD otherwise
    public static Environment with(String name) {
        if (name != null && !name.isEmpty()) {
            for (Environment env : Environment.values()) {
                // Each pattern is compiled on first lookup and kept on its constant. For example,
                // "app-ppr-debug" contains neither "prod" nor "qualif" but matches \bppr\b, so it
                // returns PPR. "appr" has no word boundary before ppr, so it yields PROD.
                if (env.pattern == null) {
                    env.pattern = Pattern.compile("\\b" + env.value + "\\b");
                }
                if (env.pattern.matcher(name).find()) {
                    return env;
                }
            }
        }
        return PROD;
    }

    /**
     * Returns the override only when it is non-empty, otherwise the built-in URL.
     */
    public final String baseUrl() {
        return !TextUtils.isEmpty(overrideBaseUrl) ? overrideBaseUrl : baseUrl;
    }

    /**
     * The override is stored on the enum constant, so it applies process-wide. Null or empty
     * restores the built-in URL.
     */
    public void overrideBaseUrl(String baseUrl) {
        this.overrideBaseUrl = baseUrl;
    }
}
