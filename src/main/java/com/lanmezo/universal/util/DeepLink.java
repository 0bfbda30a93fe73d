/*
 * Turns an incoming Uri into one of several DeepLink variants and runs the matching action through
 * execute(Context). parse sends http and https links to parseHttp, which reads the action from the
 * first path segment. Any other scheme goes to parseCustomScheme, which reads the mode and
 * reference from query parameters. Both build a CallBuilder from the shared query parameters via
 * createRequest. Call and registration links start a Scenario through UniversalSdk, debug links
 * switch logging settings, and empty, malformed or unsupported links only log or open the app;
 * stateless variants are shared singletons.
 */
package com.lanmezo.universal.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.call.CallBuilder;
import com.lanmezo.universal.call.CallSession;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;
import com.lanmezo.universal.scenario.callstep.AgentRegistrationStep;
import com.lanmezo.universal.scenario.callstep.FetchReferenceStep;

import net.midanex.sdk.camera.LeveledLogger;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public abstract class DeepLink {

    private static final LeveledLogger logger = LeveledLogger.getLogger("DEEPLINK");

    /**
     * The private constructor limits subclasses to the nested classes in this file.
     */
    private DeepLink() {
    }

    /**
     * The base behaviour only logs the link; every subclass calls super first.
     */
    public void execute(@NonNull Context context) {
        logger.debug("execute(%s)", this);
    }

    @NonNull
    public static DeepLink parse(@Nullable Uri url) {
        logger.debug("parse(%s)", url);
        if (url == null) {
            return EmptyDeepLink.INSTANCE;
        }
        String scheme = url.getScheme();
        // The scheme compare ignores case, so HTTPS and https take the same path.
        if (scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            return parseHttp(url);
        }
        return parseCustomScheme(url);
    }

    @NonNull
    private static DeepLink parseCustomScheme(@NonNull Uri url) {
        String ssp = url.getSchemeSpecificPart();
        if (!TextUtils.isEmpty(ssp) && !"//".equalsIgnoreCase(ssp)) {
            // An opaque URI (scheme:data, no "//") has no query to read.
            if (url.isOpaque()) {
                logger.error("Expected a hierarchical URI!");
                return MalformedDeepLink.INSTANCE;
            }
            // For custom schemes the environment is looked up from the path rather than the host.
            CallBuilder callRequest = createRequest(url, Environment.with(url.getPath()));
            // Register mode needs a token; every other mode needs the call reference, which
            // createRequest takes from the lanmezo query parameter.
            if (TextUtils.equals("register", url.getQueryParameter("mode"))) {
                String token = url.getQueryParameter("token");
                if (token == null) {
                    logger.error("Expected [token] as query parameter!");
                    return MalformedDeepLink.INSTANCE;
                }
                Step step = AgentRegistrationStep.create(token, callRequest);
                return new ScenarioDeepLink(step);
            } else {
                if (TextUtils.isEmpty(callRequest.getCallReference())) {
                    logger.error("Expected [lanmezo] as query parameter!");
                    return MalformedDeepLink.INSTANCE;
                }
                Step step = FetchReferenceStep.create(callRequest);
                return new ScenarioDeepLink(step);
            }
        }
        return EmptyDeepLink.INSTANCE;
    }

    @NonNull
    private static DeepLink parseHttp(@NonNull Uri url) {
        // For http links the environment comes from the host, while the call actions below take
        // the call reference from the path.
        CallBuilder callRequest = createRequest(url, Environment.with(url.getHost()));
        List<String> segments = url.getPathSegments();
        if (segments.isEmpty()) {
            return EmptyDeepLink.INSTANCE;
        }
        switch (segments.get(0)) {
            case "mobile":
            case "call":
            case "app_webrtc": {
                if (hasSegments(segments, 2)) {
                    callRequest.setCallReference(segments.get(1));
                    Step step = FetchReferenceStep.create(callRequest);
                    return new ScenarioDeepLink(step);
                } else {
                    return MalformedDeepLink.INSTANCE;
                }
            }
            case "register": {
                if (hasSegments(segments, 2)) {
                    String token = segments.get(1);
                    Step step = AgentRegistrationStep.create(token, callRequest);
                    return new ScenarioDeepLink(step);
                } else {
                    return MalformedDeepLink.INSTANCE;
                }
            }
            case "debug": {
                if (hasSegments(segments, 2)) {
                    final String debug = segments.get(1);
                    // Locale.ROOT keeps lowercasing independent of the device locale, so "TRUE"
                    // matches "true" everywhere.
                    switch (debug.toLowerCase(Locale.ROOT)) {
                        case "true":
                            return DebugDeepLink.ENABLED;
                        case "false":
                            return DebugDeepLink.DISABLED;
                        default:
                            logger.error("Unsupported debug value [%s]", debug);
                            return MalformedDeepLink.INSTANCE;
                    }
                } else {
                    return MalformedDeepLink.INSTANCE;
                }
            }
            default: {
                logger.error("Unsupported action [%s]", segments.get(0));
                return UnsupportedDeepLink.INSTANCE;
            }
        }
    }

    @NonNull
    private static CallBuilder createRequest(@NonNull Uri url, @Nullable Environment env) {
        CallBuilder callBuilder = new CallBuilder();
        callBuilder.setEnvironment(env);
        callBuilder.setUrl(url.toString());
        // Any query parameter that is not present leaves null on the builder; the parse methods
        // decide which ones are required.
        callBuilder.setCallReference(url.getQueryParameter("lanmezo"));
        callBuilder.setReference(url.getQueryParameter("displayname"));
        callBuilder.setCallUri(url.getQueryParameter("uid"));
        callBuilder.setCaseId(url.getQueryParameter("calleeid"));
        callBuilder.setHostCode(url.getQueryParameter("pin"));
        callBuilder.setInvitationId(parseInteger(url.getQueryParameter("invitation")));
        // A parsable invitation number marks the request as an attendee; a missing or non-numeric
        // one leaves the role untouched here.
        if (callBuilder.getInvitationId() != null) {
            callBuilder.setRole(CallSession.Role.ATTENDEE);
        }
        return callBuilder;
    }

    @Nullable
    private static Integer parseInteger(@Nullable String integer) {
        if (integer == null)
            return null;
        final Integer value;
        try {
            value = Integer.valueOf(integer);
        } catch (NumberFormatException ignored) {
            return null;
        }
        return value;
    }

    /**
     * Requires an exact count, not a minimum, so extra trailing segments are rejected and logged.
     */
    private static boolean hasSegments(@NonNull List<String> segments, int count) {
        if (segments.size() == count) {
            return true;
        }
        logger.error("Expected [%d] segments but got [%d] instead. Segments=%s",
                count,
                segments.size(),
                Arrays.toString(segments.toArray()));
        return false;
    }

    public static class ScenarioDeepLink extends DeepLink {

        @Nullable
        private final Step step;

        private ScenarioDeepLink(@Nullable Step step) {
            this.step = step;
        }

        @Override
        public void execute(@NonNull Context context) {
            super.execute(context);
            // A null step only logs, and no scenario starts.
            if (step == null) {
                logger.error("Step is null...");
            } else {
                UniversalSdk.start(Scenario.create(step));
            }
        }
    }

    public static class EmptyDeepLink extends DeepLink {

        private static final EmptyDeepLink INSTANCE = new EmptyDeepLink();

        private EmptyDeepLink() {
        }

        @Override
        public void execute(@NonNull Context context) {
            super.execute(context);
            // An empty link opens the app through ActivityUtils instead of starting a call.
            ActivityUtils.launchApp(context);
        }
    }

    public static class MalformedDeepLink extends DeepLink {

        private static final MalformedDeepLink INSTANCE = new MalformedDeepLink();

        private MalformedDeepLink() {
        }

        @Override
        public void execute(@NonNull Context context) {
            super.execute(context);
            logger.error("Malformed deeplink...");
        }
    }

    public static class UnsupportedDeepLink extends DeepLink {

        private static final UnsupportedDeepLink INSTANCE = new UnsupportedDeepLink();

        private UnsupportedDeepLink() {
        }

        @Override
        public void execute(@NonNull Context context) {
            super.execute(context);
            logger.error("Unsupported deeplink...");
        }
    }

    public static class DebugDeepLink extends DeepLink {
        /**
         * Two shared instances cover both values, so parse never allocates a debug link.
         */
        private static final DebugDeepLink ENABLED = new DebugDeepLink(true);
        private static final DebugDeepLink DISABLED = new DebugDeepLink(false);

        final boolean enabled;

        private DebugDeepLink(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public void execute(@NonNull Context context) {
            super.execute(context);
            final UniversalSettings settings = UniversalSdk.getSettings();
            // Enabling sets verbose logging and turns the API interceptor on; disabling drops to
            // warn level and turns it off, and each change is persisted through the settings
            // preferences.
            settings.loggerVerbosity().set(enabled ? Log.VERBOSE : Log.WARN);
            settings.apiInterceptor().set(enabled);
            Toast.makeText(context, "Debug mode " + (enabled ? "enabled" : "disabled"), Toast.LENGTH_LONG).show();
        }
    }
}
