package net.midanex.sdk;

import static net.midanex.sdk.camera.ValidationPattern.APP_ID;
import static net.midanex.sdk.camera.ValidationPattern.DISPLAY_NAME;
import static net.midanex.sdk.camera.ValidationPattern.PIN;
import static net.midanex.sdk.camera.ValidationPattern.SUFFIX;
import static net.midanex.sdk.camera.ValidationPattern.TOKEN;
import static net.midanex.sdk.camera.ValidationPattern.UID;
import static net.midanex.sdk.internal.StateGuard.checkRtcc;
import static net.midanex.sdk.internal.StateGuard.checkRtccStatus;

import android.annotation.SuppressLint;
import android.os.Bundle;

import java.security.SecureRandom;

import net.midanex.sdk.camera.LeveledLogger;
import net.midanex.sdk.event.presence.RegistrationEvent;

/**
 * Represents a user.
 * <p>
 * This class is usually used via one of its children {@link User.InternalUser}, {@link User.ExternalUser}, {@link User.PinUser}.
 * Refer to the {@link User.UserBuilder} class for more information.
 */
public abstract class User {
    public static final LeveledLogger LOG = LeveledLogger.forCategory(LeveledLogger.LogCategory.USER);
    private final SessionBridge session;
    private final String secondaryName;
    private final String appId;
    /**
     * Filled once by build() from the builder's extras. Never null.
     */
    private final Bundle extras = new Bundle();
    private Rtcc rtcc;
    /**
     * A new or reset user starts unregistered until updateRegistration reports otherwise.
     */
    private RegistrationState registrationState = RegistrationState.NOT_REGISTERED;
    private String displayName;
    private String serverSid;

    User(SessionBridge session, String appId, String secondaryName) {
        this.session = session;
        this.appId = appId;
        this.secondaryName = secondaryName;
    }

    /**
     * Builds a builder that allows to create a new {@link ExternalUser}.
     *
     * @param appId the application id. This must match {@link net.midanex.sdk.camera.ValidationPattern#APP_ID}.
     * @param uid   a unique id. This must match {@link net.midanex.sdk.camera.ValidationPattern#UID}.
     * @return a builder for an {@link ExternalUser}.
     */
    public static ExternalUser.ExternalUserBuilder externalUserBuilder(String appId, String uid) {
        return new ExternalUser.ExternalUserBuilder(appId, uid);
    }

    /**
     * Builds a builder that allows to create a new {@link InternalUser}.
     *
     * @param appId the application id. This must match {@link net.midanex.sdk.camera.ValidationPattern#APP_ID}.
     * @param token a service token. This must match {@link net.midanex.sdk.camera.ValidationPattern#TOKEN}.
     * @return a builder for an {@link InternalUser}.
     */
    public static InternalUser.InternalUserBuilder internalUserBuilder(String appId, String token) {
        return new InternalUser.InternalUserBuilder(appId, token);
    }

    /**
     * Builds a builder that allows to create a new {@link PinUser}.
     *
     * @param appId the application id. This must match {@link net.midanex.sdk.camera.ValidationPattern#APP_ID}.
     * @param pin   a unique pin. This must match {@link net.midanex.sdk.camera.ValidationPattern#PIN}.
     * @return a builder for a {@link PinUser}.
     */
    public static PinUser.PinUserBuilder pinUserBuilder(String appId, String pin) {
        return new PinUser.PinUserBuilder(appId, pin);
    }

    /**
     * Generates a random 16 length string.
     * <p>
     * 62 possible letters at each {@code 16} position: {@code 0123456789azertyuiopqsdfghjklmwxcvbnAZERTYUIOPQSDFGHJKLMWXCVBN}.
     *
     * @return the built id.
     */
    @SuppressLint("TrulyRandom")
    private static String generateRandomId() {
        // random.nextInt(symbolsLength) picks each index uniformly, so every symbol is equally
        // likely.
        final char[] symbols = "0123456789azertyuiopqsdfghjklmwxcvbnAZERTYUIOPQSDFGHJKLMWXCVBN".toCharArray();
        SecureRandom random = new SecureRandom();
        StringBuilder builder = new StringBuilder(16);
        int symbolsLength = symbols.length;

        for (int i = 0; i < 16; ++i) {
            builder.append(symbols[random.nextInt(symbolsLength)]);
        }

        return builder.toString();
    }

    /**
     * Optional secondary name for the user.
     *
     * @return the secondary name associated to this user or {@code null} if not set.
     */
    @SuppressWarnings("unused") public String getSecondaryName() {
        return secondaryName;
    }

    /**
     * Returns the server sid set on this user.
     *
     * @return the server sid or {@code null} if not set.
     */
    public String getServerSid() {
        return serverSid;
    }

    /**
     * Resets the bound Rtcc and the registration state.
     */
    void reset() {
        // Only the binding and the registration state are reset. serverSid, displayName and extras
        // are kept.
        rtcc = null;
        registrationState = RegistrationState.NOT_REGISTERED;
    }

    /**
     * Returns the Rtcc that is bound to this user or null.
     *
     * @return the Rtcc that is bound to this user or null.
     */
    public Rtcc getRtcc() {
        return rtcc;
    }

    /**
     * Returns the user's session id.
     *
     * @return the user's session id.
     */
    public String getSid() {
        return session.getSid();
    }


    public RegistrationState getRegistrationState() {
        return registrationState;
    }

    /**
     * Forward the display name to the SDK.
     */
    void syncDisplayName() {
        // Without a bound, connected Rtcc the name is only stored locally. It is not sent until
        // this is called again.
        if (!checkRtcc(LOG, rtcc)) {
            return;
        } else if (!checkRtccStatus(LOG, rtcc, Rtcc.Status.CONNECTED)) {
            return;
        }

        // A null display name is sent as an empty string.
        session.setDisplayName(displayName == null ? "" : displayName);
    }

    /**
     * Builds the user.
     *
     * @param builder the builder to build the user from.
     * @param <U>     user type.
     * @return an instance of user according to the parameters sent in the builder.
     */
    static <U extends User> U
    build(UserBuilder<U, ?> builder) throws IllegalArgumentException {
        // Validates the common fields first, then the type-specific ones. The first failing field
        // throws IllegalArgumentException and no user is created.
        if (builder == null) {
            throw new IllegalArgumentException("[user] must not be null");
        }

        // Check common fields.
        String appId = builder.getAppId();

        if (!APP_ID.matches(appId)) {
            throw new IllegalArgumentException(String.format("[appid] must be [%s] but is [%s]", APP_ID, appId));
        }

        String displayName = builder.getDisplayName();

        if (!DISPLAY_NAME.matches(displayName)) {
            throw new IllegalArgumentException(String.format("[displayName] must be [%s] but is [%s]", DISPLAY_NAME, displayName));
        }

        String secondaryName = builder.getSecondaryName();
        User user;

        // Check specific fields.
        if (builder instanceof InternalUser.InternalUserBuilder) {
            InternalUser.InternalUserBuilder internalUserBuilder = (InternalUser.InternalUserBuilder) builder;

            String token = internalUserBuilder.getToken();

            if (!TOKEN.matches(token)) {
                throw new IllegalArgumentException(String.format("[token] must be [%s] but is [%s]", TOKEN, token));
            }

            // Users built here always use SessionBridge.DEFAULT. Other bridges can only be
            // supplied through the public constructors.
            user = new InternalUser(SessionBridge.DEFAULT, appId, secondaryName, token);
        } else if (builder instanceof ExternalUser.ExternalUserBuilder) {
            ExternalUser.ExternalUserBuilder externalUserBuilder = (ExternalUser.ExternalUserBuilder) builder;

            String uid = externalUserBuilder.getUid();

            if (!UID.matches(uid)) {
                throw new IllegalArgumentException(String.format("[uid] must be [%s] but is [%s]", UID, uid));
            }

            String suffix = externalUserBuilder.getSuffix();

            if (!SUFFIX.matches(suffix)) {
                throw new IllegalArgumentException(String.format("[suffix] must be [%s] but is [%s]", SUFFIX, suffix));
            }

            user = new ExternalUser(SessionBridge.DEFAULT, appId, secondaryName, externalUserBuilder.getUid(), externalUserBuilder.getSuffix());
        } else if (builder instanceof PinUser.PinUserBuilder) {
            PinUser.PinUserBuilder pinUserBuilder = (PinUser.PinUserBuilder) builder;

            String pin = pinUserBuilder.getPin();

            if (!PIN.matches(pin)) {
                throw new IllegalArgumentException(String.format("[pin] must be [%s] but is [%s]", PIN, pin));
            }

            String suffix = pinUserBuilder.getSuffix();

            if (!SUFFIX.matches(suffix)) {
                throw new IllegalArgumentException(String.format("[suffix] must be [%s] but is [%s]", SUFFIX, suffix));
            }

            user = new PinUser(SessionBridge.DEFAULT, appId, secondaryName, pinUserBuilder.getPin(), pinUserBuilder.getSuffix());
        } else {
            throw new IllegalArgumentException(String.format("[%s] class is invalid for a user builder", builder.getClass().toString()));
        }

        // The builder's display name was validated above, so it is stored without going through
        // setDisplayName.
        user.displayName = builder.getDisplayName();
        // Copies the builder's current mappings, so keys added to the builder afterwards do not
        // reach the user.
        user.extras.putAll(builder.getExtras());
        //noinspection unchecked
        return (U) user;
    }

    /**
     * Gets the current display name.
     *
     * @return the current display name or {@code null} if none was set.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns optional additional data that can be set on this user.
     *
     * @return the extras associated to this user. Never null.
     */
    @SuppressWarnings("unused") public Bundle getExtras() {
        return extras;
    }

    void setServerSid(String serverSid) {
        this.serverSid = serverSid;
    }

    void setRtcc(Rtcc rtcc) {
        this.rtcc = rtcc;
    }

    /**
     * State 0 maps to NOT_REGISTERED, and 1 or 2 map to REGISTERED. Any other value leaves the
     * state unchanged, but the event is still posted.
     */
    void updateRegistration(int state, int reason) {
        switch (state) {
            case 0:
                registrationState = RegistrationState.NOT_REGISTERED;
                break;
            case 1:
            case 2:
                registrationState = RegistrationState.REGISTERED;
            default:
        }

        // The event is posted only while an Rtcc is bound. Without one, the state is still
        // updated.
        if (rtcc != null) {
            rtcc.bus.post(new RegistrationEvent(registrationState, reason));
        }
    }

    /**
     * The user's app id.
     *
     * @return the user's app id.
     */
    public String getAppId() {
        return appId;
    }

    /**
     * Sets the display name.
     * <p>
     * This must match {@link net.midanex.sdk.camera.ValidationPattern#DISPLAY_NAME}.
     *
     * @param displayName the full name to set. Sent to the SDK when the bound Rtcc is connected.
     */
    @SuppressWarnings("unused") public void setDisplayName(String displayName) {
        LOG.debug("displayName(%s)", displayName);

        // An invalid name is logged and ignored. The previous display name stays in place.
        if (!DISPLAY_NAME.matches(displayName)) {
            LOG.error("[displayName] must be [%s] but is [%s]", DISPLAY_NAME, displayName);
            return;
        }

        this.displayName = displayName;
        syncDisplayName();
    }

    /**
     * The registration states.
     */
    public enum RegistrationState {
        REGISTERED, NOT_REGISTERED
    }


    /**
     * Represents a user identified by a token.
     */
    public static class InternalUser extends User {

        private final String token;

        public InternalUser(SessionBridge session, String appId, String secondaryName, String token) {
            super(session, appId, secondaryName);
            this.token = token;
        }

        public String getToken() {
            return token;
        }

        @Override public String toString() {
            return "Internal{" + "token='" + token + '\'' + '}';
        }


        /**
         * A builder for {@link InternalUser}s.
         * <p>
         * Use {@link User#internalUserBuilder(String, String)} to build instances.
         */
        public static class InternalUserBuilder extends UserBuilder<InternalUser, InternalUserBuilder> {
            protected final String token;

            public InternalUserBuilder(String appId, String token) {
                super(appId);
                this.token = token;
            }

            /**
             * The token.
             *
             * @return the token.
             */
            public final String getToken() {
                return token;
            }

            @Override public String toString() {
                return "Builder-Internal{" + "appid='" + appId + '\'' + ", token='" + token + '\'' + ", displayName='" + displayName + '\'' + ", extras=" + extras + '}';
            }
        }
    }





    /**
     * Represents a user identified by a uid and a suffix.
     */
    public static class ExternalUser extends User {

        private final String uid;
        private final String suffix;

        /**
         * Builds the user.
         * Do not construct yourself, use the {@link ExternalUserBuilder} instead.
         */
        public ExternalUser(SessionBridge session, String appId, String secondaryName, String uid, String suffix) {
            super(session, appId, secondaryName);
            this.uid = uid;
            this.suffix = suffix;
        }

        /**
         * The suffix of the user.
         *
         * @return the suffix of the user.
         */
        public String getSuffix() {
            return suffix;
        }

        /**
         * The uid of the user.
         *
         * @return the uid of the user.
         */
        public String getUid() {
            return uid;
        }

        @Override public String toString() {
            return "External{" + "uid='" + uid + '\'' + ", suffix='" + suffix + '\'' + '}';
        }

        /**
         * A builder for {@link ExternalUser}s.
         * <p>
         * Use {@link User#externalUserBuilder(String, String)} to build instances.
         */
        public static class ExternalUserBuilder extends UserBuilder<ExternalUser, ExternalUserBuilder> {
            /**
             * Each builder draws its own 16-character random suffix. Two builders with the same
             * uid therefore get different suffixes unless setSuffix is used.
             */
            protected String suffix = generateRandomId();
            protected final String uid;

            public ExternalUserBuilder(String appId, String uid) {
                super(appId);
                this.uid = uid;
            }

            /**
             * Sets the suffix.
             *
             * @param suffix the suffix.
             * @return this builder.
             */
            public final ExternalUserBuilder setSuffix(String suffix) {
                this.suffix = suffix;
                return this;
            }

            /**
             * The suffix, a random id unless set.
             *
             * @return the suffix.
             */
            public final String getSuffix() {
                return suffix;
            }

            /**
             * The uid of the user.
             *
             * @return the uid of the user.
             */
            public final String getUid() {
                return uid;
            }

            @Override public String toString() {
                return "Builder-External{" + "appid='" + appId + '\'' + ", uid='" + uid + '\'' + ", suffix='" + suffix + '\'' + ", displayName='" + displayName + '\'' + ", extras=" + extras
                        + '}';
            }

        }
    }

    /**
     * Represents a user identified by a pin and a suffix.
     */
    public static class PinUser extends User {


        private final String pin;
        private final String suffix;

        /**
         * Builds the user with a pin.
         * Do not construct yourself, use the {@link PinUserBuilder} instead.
         */
        public PinUser(SessionBridge session, String appId, String secondaryName, String pin, String suffix) {
            super(session, appId, secondaryName);
            this.pin = pin;
            this.suffix = suffix;
        }

        /**
         * The pin.
         *
         * @return the pin.
         */
        public String getPin() {
            return pin;
        }

        /**
         * The suffix of the user.
         *
         * @return the suffix of the user.
         */
        public String getSuffix() {
            return suffix;
        }

        @Override public String toString() {
            return "SixDigits{" + "pin='" + pin + '\'' + ", suffix='" + suffix + '\'' + '}';
        }


        /**
         * A builder for {@link PinUser}s.
         * <p>
         * Use {@link User#pinUserBuilder(String, String)} to build instances.
         */
        public static class PinUserBuilder extends UserBuilder<PinUser, PinUserBuilder> {
            protected final String pin;
            /**
             * Same rule as the external builder: the suffix is random per builder unless set.
             */
            protected String suffix = generateRandomId();

            public PinUserBuilder(String appId, String pin) {
                super(appId);
                this.pin = pin;
            }

            /**
             * Sets the suffix.
             *
             * @param suffix the suffix.
             * @return this builder.
             */
            public final PinUserBuilder setSuffix(String suffix) {
                this.suffix = suffix;
                return this;
            }

            /**
             * The pin.
             *
             * @return the pin.
             */
            public final String getPin() {
                return pin;
            }

            /**
             * The suffix, a random id unless set.
             *
             * @return the suffix.
             */
            public final String getSuffix() {
                return suffix;
            }

            @Override public String toString() {
                return "Builder-SixDigits{" + "appid='" + appId + '\'' + ", pin='" + pin + '\'' + ", suffix='" + suffix + '\'' + ", displayName='" + displayName + '\'' + ", extras=" + extras
                        + '}';
            }

        }
    }


    /**
     * B is the concrete builder type, so the shared setters return it and chaining keeps the
     * subclass methods.
     */
    public static abstract class UserBuilder<U extends User, B extends UserBuilder<U, B>> {

        protected final String appId;
        protected String displayName;
        protected final Bundle extras = new Bundle();
        protected String secondaryName;

        public UserBuilder(String appId) {
            this.appId = appId;
        }

        /**
         * Returns the App ID.
         *
         * @return the App ID.
         */
        public final String getAppId() {
            return appId;
        }


        public final String getDisplayName() {
            return displayName;
        }


        /**
         * Returns optional additional data that can be set on this user.
         *
         * @return the extras associated to this user. Never null.
         */
        public final Bundle getExtras() {
            return extras;
        }

        /**
         * Optional secondary name for the user.
         *
         * @return the secondary name associated to this user or {@code null} if not set.
         * @see #setSecondaryName(String)
         */
        public final String getSecondaryName() {
            return secondaryName;
        }

        /**
         * Sets the display name.
         *
         * @param displayName the full name to set.
         * @return this builder.
         */
        public final B setDisplayName(String displayName) {
            this.displayName = displayName;
            //noinspection unchecked
            return (B) this;
        }


        /**
         * Optional secondary name for the user.
         *
         * @param secondaryName the secondary name or {@code null} if not set.
         * @return this instance for chaining.
         */
        @SuppressWarnings("unused") public final B setSecondaryName(String secondaryName) {
            this.secondaryName = secondaryName;
            //noinspection unchecked
            return (B) this;
        }
    }

    interface SessionBridge {
        void setDisplayName(String displayName);

        String getSid();

        /**
         * Routes to the native layer. Users built by User.build always use this bridge.
         */
        SessionBridge DEFAULT = new SessionBridge() {
            @Override public void setDisplayName(String displayName) {
                Jni.nSetDisplayName(displayName);
            }

            @Override public String getSid() {
                return Jni.nGetSid();
            }
        };

    }
}
