/*
 * Holds one use case's configuration as a JSON:API entity whose attribute block is mapped to JSON
 * keys through Moshi annotations, or is built from a ResponseParser by fromData. fromData copies
 * the parsed details into a fresh UsecaseAttributes, turns integer flags and codes into booleans
 * and enums, writes role, case and consent identifiers into the supplied CallBuilder, and builds
 * four button bars. Role-dependent accessors take a CallBuilder and switch on its role to choose
 * the agent, guest or attendee settings. getButtons finds a bar by role, orders its buttons by
 * position and caches the resulting array per role. A nested adapter lets the multiparty key
 * arrive either as a boolean, which is read as absent, or as an object.
 */
package com.lanmezo.universal.agent;

import android.text.TextUtils;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.ToJson;

import com.lanmezo.universal.api.DefaultEnum;
import com.lanmezo.universal.api.JsonApi;
import com.lanmezo.universal.api.Transient;
import com.lanmezo.universal.call.CallBuilder;
import com.lanmezo.universal.consent.Consent;
import com.lanmezo.universal.internal.presence.ResponseParser;
import com.lanmezo.universal.internal.presence.ResponseParser.BarData;
import com.lanmezo.universal.internal.presence.ResponseParser.ChannelData;
import com.lanmezo.universal.internal.presence.ResponseParser.LanguageId;
import com.lanmezo.universal.internal.presence.ResponseParser.ParameterData;
import com.lanmezo.universal.internal.presence.ResponseParser.UsecaseDetails;
import com.lanmezo.universal.internal.model.ModelMetadata;
import com.lanmezo.universal.internal.model.SavePictureData;
import com.lanmezo.universal.internal.view.CallButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Usecase implements JsonApi.Entity {

    /**
     * Fixed resource type written with the entity; getType returns the same literal directly
     * rather than reading this field.
     */
    @Json(name = "type")
    private final String type = "usecases";
    /**
     * Kept as a string; parseId turns it into an int when it holds a decimal number.
     */
    @Json(name = "id")
    final String id;
    @Json(name = "attributes")
    UsecaseAttributes attributes;

    /**
     * The public fields from here down to extras sit outside UsecaseAttributes and, in this class,
     * are assigned only by fromData.
     */
    public ModelMetadata metadata;

    public LanguageId options;

    /**
     * Searched by getExtraParameter, which compares each entry's name with the requested key.
     */
    public List<ParameterData> parameters;

    public ChannelData dataSource;

    public BarData extras;

    /**
     * Leaves attributes null, and most accessors read attributes without a check, so it must be
     * assigned before they are called; fromData does this right after construction.
     */
    Usecase(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getType() {
        return "usecases";
    }

    /**
     * The role must not be null, because switching on a null enum throws NullPointerException.
     * ATTENDEE yields null when no multiparty block exists, and any role without a case also
     * yields null.
     */
    public ParticipantAttributes getParticipantAttributes(CallBuilder builder) {
        switch (builder.getRole()) {
            case HOST:
                return attributes.agent;
            case GUEST:
                return attributes.guest;
            case ATTENDEE:
                return attributes.multiparty != null ? attributes.multiparty.attendee : null;
        }

        return null;
    }

    /**
     * Dereferences the chosen attributes, so the role must map to non-null settings; for ATTENDEE
     * that requires a multiparty block with an attendee.
     */
    public boolean isPointerEnabled(CallBuilder builder) {
        return getParticipantAttributes(builder).pointer;
    }

    public AgentAttributes getAgent() {
        return attributes.agent;
    }

    public Bar[] getBars() {
        return attributes.bars;
    }

    public CallDistribution getCallDistribution() {
        return attributes.callDistribution;
    }

    public GuestAttributes getGuest() {
        return attributes.guest;
    }

    /**
     * Any parse failure, whether from a null or a non-numeric id, ends in the catch and gives -1.
     * For example, "42" gives 42 and "abc" gives -1. An id of "-1" also gives -1.
     */
    public int parseId() {
        try {
            return Integer.valueOf(getId());
        } catch (Exception e) {

        }
        return -1;
    }

    public String getName() {
        return attributes.name;
    }

    public Float getOcrCollimatorRatio() {
        return attributes.ocrCollimatorRatio;
    }

    public Float getOcrSafeArea() {
        return attributes.ocrSafeArea;
    }

    /**
     * Null when there are no parameters or when none is named attendee_acd_external.
     */
    public String getAttendeeAcdExternal() {
        return getExtraParameter("attendee_acd_external");
    }

    /**
     * A primitive that fromData never assigns, so it is false for instances built there.
     */
    public boolean isPincodeDeletedAuto() {
        return attributes.pincodeDeletedAuto;
    }

    public Recording getRecording() {
        return attributes.recording;
    }

    public SavePicture getSavePicture() {
        return attributes.savePicture;
    }

    /**
     * Only GUEST consults the settings, and reads guest.enabled, which defaults to true. Every
     * other role counts as enabled.
     */
    public boolean isEnabledFor(CallBuilder builder) {
        switch (builder.getRole()) {
            case GUEST:
                return attributes.guest.enabled;
        }

        return true;
    }

    public ActiveSpeaker getActiveSpeaker() {
        return attributes.activeSpeaker;
    }

    /**
     * HOST is always false, while GUEST and ATTENDEE both follow the agent's
     * guestVideoWhileTakePicture setting. A role with no case returns true.
     */
    public boolean isGuestVideoWhileTakingPicture(CallBuilder builder) {
        switch (builder.getRole()) {
            case HOST:
                return false;
            case GUEST:
            case ATTENDEE:
                return attributes.agent.guestVideoWhileTakePicture;
        }

        return true;
    }

    /**
     * An empty key or a null list gives null without scanning. key.equals(p.name) tolerates a null
     * entry name. When several entries share a name, the first one in list order is returned.
     */
    private String getExtraParameter(String key) {
        if (!TextUtils.isEmpty(key) && parameters != null) {
            for (ParameterData p : parameters) {
                if (key.equals(p.name)) {
                    return p.value;
                }
            }
        }

        return null;
    }

    /**
     * Every field is mapped to a hyphenated JSON key. fromData fills only some of them, and the
     * rest keep Java defaults (false, null) unless the object comes from JSON.
     */
    static class UsecaseAttributes {

        @Json(name = "name")
        String name;

        @Json(name = "mobile")
        boolean mobile;

        @Json(name = "appointment")
        boolean appointment;

        @Json(name = "send-sms")
        boolean sendSms;

        @Json(name = "send-pincode")
        boolean sendPincode;

        @Json(name = "send-email")
        boolean sendEmail;

        @Json(name = "reference-required")
        boolean referenceRequired;

        @Json(name = "show-url")
        boolean showUrl;

        @Json(name = "is-default")
        boolean isDefault;

        @Json(name = "mode-default")
        DefaultMode defaultMode;

        @Json(name = "media-default")
        DefaultMedia defaultMedia;

        @Json(name = "sms-country-default")
        String smsCountryDefault;

        @Json(name = "pincode-deleted-auto")
        boolean pincodeDeletedAuto;

        @Json(name = "guest")
        GuestAttributes guest;

        @Json(name = "agent")
        AgentAttributes agent;

        @Json(name = "ocr-collimator-ratio")
        Float ocrCollimatorRatio;

        @Json(name = "ocr-safe-area")
        Float ocrSafeArea;

        @Json(name = "recording")
        Recording recording;

        @Json(name = "save-picture")
        SavePicture savePicture;

        @Json(name = "call-distribution")
        CallDistribution callDistribution;

        @Json(name = "bars")
        Bar[] bars;

        @Json(name = "multiparty")
        Multiparty multiparty;

        @Json(name = "hash-value")
        String hashValue;

        @Json(name = "active-speaker")
        @DefaultEnum("")
        ActiveSpeaker activeSpeaker;
    }


    /**
     * The explicit null check on details runs before anything else, so a missing block throws
     * before the CallBuilder is touched. After that the method writes role and identifiers into
     * callBuilder as a side effect and returns a new Usecase.
     */
    public static Usecase fromData(ResponseParser data, CallBuilder callBuilder) {
        if (data.details == null) {
            throw new NullPointerException();
        }

        UsecaseAttributes attrs = new UsecaseAttributes();
        // String.valueOf turns the parsed id into its decimal text, which parseId can later
        // convert back.
        Usecase usecase = new Usecase(String.valueOf(data.details.id));
        usecase.attributes = attrs;

        attrs.hashValue = data.hashValue;

        // Order matters here: the case id taken from data is written first, and the consent block
        // below overwrites it when consent is present.
        callBuilder.setRole(data.getRole());
        callBuilder.setCaseId(data.getCaseId());

        if (data.consent != null) {
            callBuilder.setAppId(data.consent.agentName);
            callBuilder.setUserId(data.consent.userId);
            callBuilder.setCaseId(data.consent.caseId);
            callBuilder.setMeetingPointId(data.consent.scenarioName);
        }

        usecase.dataSource = data.channel;
        usecase.extras = data.bar;
        usecase.options = data.language;

        attrs.mobile = data.details.mobile;
        usecase.metadata = data.details.metadata;

        // Recording.fromData already maps null to null, so no guard is needed. savePicture is
        // guarded below, although SavePicture.fromData also returns null for null input.
        attrs.recording = Recording.fromData(data.details.recording);

        attrs.ocrCollimatorRatio = data.details.ocrCollimatorRatio;
        attrs.ocrSafeArea = data.details.ocrSafeArea;

        if (data.details.savePicture != null) {
            attrs.savePicture = SavePicture.fromData(data.details.savePicture);
        }

        // Code 0 maps to ACD and 2 to CODE. Code 1 and any unlisted value map to DIRECT; for
        // example, 5 gives DIRECT. The default label sits with case 1, so its position among the
        // cases changes nothing.
        switch (data.details.callDistribution) {
            case 0:
                attrs.callDistribution = CallDistribution.ACD;
                break;
            case 1:
            default:
                attrs.callDistribution = CallDistribution.DIRECT;
                break;
            case 2:
                attrs.callDistribution = CallDistribution.CODE;
                break;
        }

        // Guest settings are always created, and data.details.guest is dereferenced below without
        // a check, so the parsed guest block must be present.
        GuestAttributes guest = new GuestAttributes();
        attrs.guest = guest;

        // Without parsed consent, guest.consent stays null.
        if (data.details.consent != null) {
            attrs.guest.consent = data.details.consent;
        }

        // The null guard matters because fromString switches on the string and would throw on
        // null. An unrecognised string gives a null profile.
        if (data.details.guest.videoProfile != null) {
            guest.videoProfile = VideoProfile.fromString(data.details.guest.videoProfile);
        }

        if (data.details.guest.videoCapture != null) {
            guest.videoCapture = VideoCapture.fromString(data.details.guest.videoCapture);
        }

        // Integer flag mapping used for every participant below: 0 gives false, 1 gives true, and
        // any other value leaves the field at its default of false. For example, camera = 2 stays
        // false.
        switch (data.details.guest.camera) {
            case 0:
                guest.camera = false;
                break;
            case 1:
                guest.camera = true;
                break;
        }

        switch (data.details.guest.pointer) {
            case 0:
                guest.pointer = false;
                break;
            case 1:
                guest.pointer = true;
                break;
        }

        switch (data.details.guest.muted) {
            case 0:
                guest.muted = false;
                break;
            case 1:
                guest.muted = true;
                break;
        }

        // A ChatSettings is always created here, so getChat on a guest built by fromData never
        // returns null. Values are copied without range checks.
        guest.chat = new ChatSettings();
        guest.chat.messageOverlayTimeout = data.details.guest.messageOverlayTimeout;
        guest.chat.quickbar = data.details.guest.quickbar;

        // Overwrites the field's default of true with the parsed value.
        guest.enabled = data.details.guest.enabled;

        if (data.details.guest.survey != null) {
            guest.survey = Survey.fromData(data.details.guest.survey);
        }

        // Same pattern as the guest, and data.details.agent must also be non-null. chatAsBoolean
        // is never set on this path, so agent.getChat returns null and getButtons adds no MESSAGES
        // button for use cases built here.
        AgentAttributes agent = new AgentAttributes();
        attrs.agent = agent;

        if (data.details.agent.videoProfile != null) {
            agent.videoProfile = VideoProfile.fromString(data.details.agent.videoProfile);
        }

        if (data.details.agent.videoCapture != null) {
            agent.videoCapture = VideoCapture.fromString(data.details.agent.videoCapture);
        }

        switch (data.details.agent.camera) {
            case 0:
                agent.camera = false;
                break;
            case 1:
                agent.camera = true;
                break;
        }

        switch (data.details.agent.pointer) {
            case 0:
                agent.pointer = false;
                break;
            case 1:
                agent.pointer = true;
                break;
        }

        switch (data.details.agent.muted) {
            case 0:
                agent.muted = false;
                break;
            case 1:
                agent.muted = true;
                break;
        }

        // Read by isGuestVideoWhileTakingPicture for both GUEST and ATTENDEE roles.
        switch (data.details.agent.guestVideoWhileTakePicture) {
            case 0:
                agent.guestVideoWhileTakePicture = false;
                break;
            case 1:
                agent.guestVideoWhileTakePicture = true;
                break;
        }

        if (data.details.agent.survey != null) {
            agent.survey = Survey.fromData(data.details.agent.survey);
        }

        // Multiparty exists only when attendee details were parsed. Otherwise it stays null, and
        // getParticipantAttributes returns null for ATTENDEE. The attendee's pointer flag is not
        // mapped and stays false.
        if (data.details.attendee != null) {
            attrs.multiparty = new Multiparty();
            attrs.multiparty.attendee = new AttendeeAttributes();
            if (data.details.attendee.videoProfile != null) {
                attrs.multiparty.attendee.videoProfile = VideoProfile.fromString(data.details.attendee.videoProfile);
            }

            if (data.details.attendee.videoCapture != null) {
                attrs.multiparty.attendee.videoCapture = VideoCapture.fromString(data.details.attendee.videoCapture);
            }

            switch (data.details.attendee.camera) {
                case 0:
                    attrs.multiparty.attendee.camera = false;
                    break;
                case 1:
                    attrs.multiparty.attendee.camera = true;
                    break;
            }

            switch (data.details.attendee.muted) {
                case 0:
                    attrs.multiparty.attendee.muted = false;
                    break;
                case 1:
                    attrs.multiparty.attendee.muted = true;
                    break;
            }
        }

        // attendeeButtons stays null without attendee details, and createBar then returns an
        // ATTENDEE bar with no buttons array.
        CallButton[] agentLocalButtons = CallButton.valuesOf(data.details.agent.localButtons);
        CallButton[] agentRemoteButtons = CallButton.valuesOf(data.details.agent.remoteButtons);
        CallButton[] mobileGuestButtons = CallButton.valuesOf(data.details.guest.mobileButtons);
        CallButton[] attendeeButtons = null;
        if (data.details.attendee != null) {
            attendeeButtons = CallButton.valuesOf(data.details.attendee.attendeeButtons);
        }

        // Always exactly four bars in the order LOCAL, REMOTE, MOBILE, ATTENDEE. No GUEST-role bar
        // is built, so getButtons(GUEST) yields an empty array for instances from fromData.
        usecase.attributes.bars = new Bar[]{

                createBar(agentLocalButtons, Bar.Role.LOCAL),
                createBar(agentRemoteButtons, Bar.Role.REMOTE),
                createBar(mobileGuestButtons, Bar.Role.MOBILE),
                createBar(attendeeButtons,  Bar.Role.ATTENDEE)
        };

        usecase.parameters = data.parameters;

        return usecase;
    }

    /**
     * Positions are 1-based and follow input order, so [A, B, C] becomes positions 1, 2, 3, and
     * the position sort in toButtonList keeps that order. Each button's key is stored as the
     * BarButton role string, which is later read back through CallButton.parse.
     */
    private static Bar createBar(CallButton[] buttons, Bar.Role role) {
        Bar bar = new Bar();
        bar.role = role;
        if (buttons == null) {
            return bar;
        }
        bar.buttons = new Bar.BarButton[buttons.length];
        for (int i = 0; i < bar.buttons.length; i++) {
            bar.buttons[i] = new Bar.BarButton(buttons[i].key, i + 1);
        }

        return bar;
    }

    /**
     * Fields are final and set only through the private constructor, so instances come only from
     * fromData or from JSON.
     */
    public static class Recording {

        @Json(name = "name")
        final String name;

        @Json(name = "autostart")
        final boolean autoStart;

        @Json(name = "media")
        final Media media;

        private Recording(String name, boolean autoStart, Media media) {
            this.name = name;
            this.autoStart = autoStart;
            this.media = media;
        }

        /**
         * Null input gives null. audioOnly selects AUDIO, and otherwise the media is
         * AUDIO_AND_VIDEO.
         */
        public static Recording fromData(UsecaseDetails.RecordingData data) {
            if (data == null) {
                return null;
            }

            return new Recording("", data.autoStart, data.audioOnly ? Media.AUDIO : Media.AUDIO_AND_VIDEO);
        }

        public Media getMedia() {
            return media;
        }

        public boolean isAutoStart() {
            return autoStart;
        }

        public enum Media {
            @Json(name = "audio")
            AUDIO,
            @Json(name = "audio_video")
            AUDIO_AND_VIDEO,
        }
    }

    public static class SavePicture {

        @Json(name = "media")
        public Media media;

        @Json(name = "mode")
        public Mode mode;

        @Json(name = "type")
        @DefaultEnum("")
        public Type type;

        @Json(name = "name")
        public String name;

        enum Mode {
            @Json(name = "auto")
            AUTO,
            @Json(name = "preview")
            PREVIEW,
        }

        public enum Type {
            @Json(name = "png")
            PNG,
            @Json(name = "jpg")
            JPG,
        }

        public enum Media {
            @Json(name = "cloud")
            CLOUD,
            @Json(name = "local")
            LOCAL,
        }

        /**
         * Mode is always AUTO on this path. Media and type are matched constant by constant, and
         * any unlisted constant leaves the field null. Both data.media and data.type must be
         * non-null, since switching on a null enum throws NullPointerException.
         */
        static SavePicture fromData(SavePictureData data) {
            if (data == null) {
                return null;
            }

            SavePicture sp = new SavePicture();
            sp.mode = Mode.AUTO;

            switch (data.media) {
                case LOCAL:
                    sp.media = Media.LOCAL;
                    break;
                case CLOUD:
                    sp.media = Media.CLOUD;
                    break;
            }

            switch (data.type) {
                case PNG:
                    sp.type = Type.PNG;
                    break;
                case JPG:
                    sp.type = Type.JPG;
                    break;
            }

            return sp;
        }

        public Type getType() {
            return type;
        }

        public Media getMedia() {
            return media;
        }
    }

    /**
     * Holds the settings shared by every participant kind. Subclasses differ only in how getChat
     * yields chat settings: the attendee has none, the agent derives them from a boolean, and the
     * guest stores an object.
     */
    public abstract static class ParticipantAttributes {

        @Transient
        public Consent consent;

        @Json(name = "video-profile")
        @DefaultEnum("")
        public VideoProfile videoProfile;

        @Json(name = "video-capture")
        @DefaultEnum("")
        public VideoCapture videoCapture;

        @Json(name = "camera")
        public boolean camera;

        @Json(name = "muted")
        public boolean muted;

        /**
         * Package-private; outside this class it is reached only through isPointerEnabled.
         */
        @Json(name = "pointer")
        boolean pointer;

        @Json(name = "survey")
        Survey survey;

        public Survey getSurvey() {
            return survey;
        }

        public abstract ChatSettings getChat();
    }

    public static class Multiparty {

        @Json(name = "attendee")
        AttendeeAttributes attendee;
    }

    /**
     * Attendees never have chat settings, so getChat always returns null.
     */
    public static class AttendeeAttributes extends ParticipantAttributes {

        @Override
        public ChatSettings getChat() {
            return null;
        }
    }

    public static class AgentAttributes extends ParticipantAttributes {

        @Json(name = "chat")
        boolean chatAsBoolean;

        @Json(name = "pickup-mode")
        PickupMode pickupMode;

        @Json(name = "guest-take-picture-menu")
        boolean guestTakePictureMenu;

        @Json(name = "guest-video-while-take-picture")
        boolean guestVideoWhileTakePicture;

        @Json(name = "_chat")
        @Transient
        private ChatSettings chat;

        /**
         * Returns null while the chat flag is false. On the first call with the flag set, it
         * creates defaults (quickbar on, overlay timeout 10) and stores them, so later calls
         * return that same instance and any changes made to it persist.
         */
        @Override
        public ChatSettings getChat() {
            if (!chatAsBoolean) {
                return null;
            }

            if (chat == null) {
                chat = new ChatSettings();
                chat.quickbar = true;
                chat.messageOverlayTimeout = 10;
            }

            return chat;
        }
    }

    public static class GuestAttributes extends ParticipantAttributes {

        @Json(name = "chat")
        ChatSettings chat;

        /**
         * Defaults to true; fromData overwrites it from the parsed guest block.
         */
        @Transient
        boolean enabled = true;

        @Override
        public ChatSettings getChat() {
            return chat;
        }
    }

    public static class ChatSettings {

        @Json(name = "quickbar")
        boolean quickbar;

        @Json(name = "message-overlay-timeout")
        int messageOverlayTimeout;

        public int getMessageOverlayTimeout() {
            return messageOverlayTimeout;
        }

        public boolean isQuickbar() {
            return quickbar;
        }
    }

    public enum DefaultMode {
        @Json(name = "code")
        CODE,
        @Json(name = "appointment")
        APPOINTMENT;
    }

    public enum DefaultMedia {
        @Json(name = "code")
        CODE,
        @Json(name = "sms")
        SMS,
        @Json(name = "email")
        EMAIL,
        @Json(name = "url")
        URL;
    }

    public enum ActiveSpeaker {
        @Json(name = "host")
        HOST,
        @Json(name = "guest")
        GUEST,
    }

    public enum PickupMode {
        @Json(name = "auto")
        AUTO,
        @Json(name = "confirm")
        CONFIRM
    }

    public enum VideoProfile {
        @Json(name = "md")
        MD,
        @Json(name = "sd")
        SD;


        /**
         * Switching on a null string throws NullPointerException, which is why fromData checks for
         * null first. Only "sd" and "md" match, so "hd" would give null.
         */
        @Deprecated
        public static VideoProfile fromString(String profile) {
            switch (profile) {
                case "sd":
                    return SD;
                case "md":
                    return MD;
            }

            return null;
        }
    }

    public enum VideoCapture {
        @Json(name = "front")
        FRONT,
        @Json(name = "rear")
        REAR;

        /**
         * Matches only "front" or "rear"; any other string gives null. Null input throws, as in
         * VideoProfile.fromString.
         */
        @Deprecated
        public static VideoCapture fromString(String capture) {
            switch (capture) {
                case "front":
                    return FRONT;
                case "rear":
                    return REAR;
            }

            return null;
        }
    }

    public enum CallDistribution {
        @Json(name = "direct")
        DIRECT,
        @Json(name = "code")
        CODE,
        @Json(name = "acd")
        ACD,
    }

    public static class Bar {

        @Json(name = "role")
        public Role role;

        @Json(name = "buttons")
        public BarButton[] buttons;

        public enum Role {
            @Json(name = "guest")
            GUEST,
            @Json(name = "mobile")
            MOBILE,
            @Json(name = "local")
            LOCAL,
            @Json(name = "remote")
            REMOTE,
            @Json(name = "attendee")
            ATTENDEE
        }

        /**
         * Natural order is ascending position. Equal positions compare as 0, and because
         * Collections.sort is stable, such buttons keep their stored relative order.
         */
        public static class BarButton implements Comparable<BarButton> {

            @Json(name = "role")
            public final String role;
            @Json(name = "position")
            public final int position;

            public BarButton(String role, int position) {
                this.role = role;
                this.position = position;
            }

            @Override
            public int compareTo(BarButton barButton) {
                return compareIntegers(position, barButton.position);
            }

            /**
             * Returns -1, 0 or 1 directly. Unlike left - right, it cannot overflow: for left =
             * Integer.MIN_VALUE and right = 1, subtraction would wrap to a positive result.
             */
            private static int compareIntegers(int left, int right) {
                if (left < right) {
                    return -1;
                } else if (left > right) {
                    return 1;
                }

                return 0;
            }
        }
    }

    // Buttons resolved per bar role, filled lazily by getButtons
    @Transient
    private Map<Bar.Role, CallButton[]> buttonCache = new HashMap<>();

    /**
     * Passed to toArray only as a type hint and never filled. A non-empty list gets a newly sized
     * array, while an empty list returns this very instance, so every empty result shares it.
     */
    private static CallButton[] EMPTY_BUTTONS = new CallButton[0];

    /**
     * Gives an empty list when there are no bars or no bar has the role. Null entries are skipped,
     * and if several bars share a role, only the first is used.
     */
    private List<CallButton> collectButtons(Bar.Role role) {
        Bar[] bars = getBars();

        if (bars == null || bars.length == 0) {
            return Collections.emptyList();
        }

        for (Bar bar : bars) {
            if (bar == null) {
                continue;
            }

            if (bar.role == role) {
                return toButtonList(bar);
            }
        }

        return Collections.emptyList();
    }

    /**
     * Each role is resolved once. The cached array is returned itself, so changes a caller makes
     * to it show up on later calls. The cache is never cleared, so bars or the chat flag changed
     * after the first call are not reflected.
     */
    public CallButton[] getButtons(Bar.Role role) {

        // Recreated if the field is null, so lookups can still proceed.
        if (buttonCache == null) {
            buttonCache = new HashMap<>();
        }

        if (buttonCache.containsKey(role)) {
            return buttonCache.get(role);
        }

        // Copied into an ArrayList because collectButtons may return an immutable empty list,
        // which would reject the add below.
        List<CallButton> buttons = new ArrayList<>(collectButtons(role));
        // Only the LOCAL bar gets MESSAGES, inserted first, and only when the agent's chat flag is
        // set; attributes.agent must be non-null. For example, stored buttons X at position 2 and
        // Y at position 1 give [MESSAGES, Y, X].
        if (role == Bar.Role.LOCAL && attributes.agent.chatAsBoolean) {
            buttons.add(0, CallButton.MESSAGES);
        }

        CallButton[] arr = buttons.toArray(EMPTY_BUTTONS);
        buttonCache.put(role, arr);
        return arr;
    }

    /**
     * Arrays.asList is backed by bar.buttons, so this sort reorders the bar's own array in place
     * by position. The result follows ascending position, not the order of the array as stored.
     * A bar without buttons gives an empty list.
     */
    private List<CallButton> toButtonList(Bar bar) {
        if (bar.buttons == null) {
            return Collections.emptyList();
        }
        List<Bar.BarButton> collection = Arrays.asList(bar.buttons);
        Collections.sort(collection);
        List<CallButton> buttons = new ArrayList<>(collection.size());
        for (Bar.BarButton bb : collection) {
            buttons.add(CallButton.parse(bb.role));
        }

        return buttons;
    }

    public static class Survey {

        public enum Mode {
            @Json(name = "manual")
            MANUAL,
            @Json(name = "auto")
            AUTO,
            @Json(name = "none")
            NONE
        }

        @Json(name = "mode")
        @DefaultEnum("NONE")
        Mode mode;

        @Json(name = "button-label")
        String button;

        @Json(name = "popup-label")
        String title;

        @Json(name = "url")
        String url;

        public String getButton() {
            return button;
        }

        public Mode getMode() {
            return mode;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        @Deprecated
        public static Survey fromData(com.lanmezo.universal.internal.model.Survey data) {
            if (data == null) {
                return null;
            }

            Survey survey = new Survey();
            survey.mode = data.immediate ? Mode.AUTO : Mode.MANUAL;
            survey.button = data.button;
            survey.title = data.title;
            survey.url = data.raw;

            return survey;
        }
    }

    public static final class MultipleFormatsMultipartyAdapter {

        @FromJson
        Multiparty fromJson(JsonReader reader, JsonAdapter<Multiparty> delegate) throws IOException {
            // When the next token is BOOLEAN, multiparty is treated as absent: the boolean is
            // consumed and null is returned. Any other token is passed to the delegate.
            if (reader.peek() == JsonReader.Token.BOOLEAN) {
                reader.skipValue();
                return null;
            }

            return delegate.fromJson(reader);
        }

        /**
         * Writing always goes through the delegate, so a Multiparty is never written in the
         * boolean form that fromJson accepts.
         */
        @ToJson
        void toJson(JsonWriter writer, Multiparty value, JsonAdapter<Multiparty> delegate) throws IOException {
            delegate.toJson(writer, value);
        }
    }
}
