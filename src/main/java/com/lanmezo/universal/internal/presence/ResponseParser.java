package com.lanmezo.universal.internal.presence;

import com.lanmezo.universal.call.CallSession;
import com.lanmezo.universal.consent.Consent;
import com.lanmezo.universal.internal.model.ModelMetadata;
import com.lanmezo.universal.internal.model.SavePictureData;
import com.lanmezo.universal.internal.model.Survey;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.net.URI;
import java.util.List;

/**
 * The attendee-reference document (GET v1.7/attendee/references/{ref}), read into the use case of
 * a guest or attendee call by Usecase.fromData. It is JSON, read with Moshi; keys are the field
 * names below. Example:
 * <pre>
 * {
 *   "role": "GUEST",                    GUEST | ATTENDEE | HOST; absent = GUEST
 *   "caseId": "case-1",                 the agent's uid the guest calls (direct calls)
 *   "hashValue": "abc",
 *   "consent": {"agentName": "app1", "userId": "user1", "caseId": "agent1", "scenarioName": "mp1"},
 *   "channel": {"id": 5, "productId": 7},
 *   "bar": {"id": 9},
 *   "language": {"id": 1},
 *   "parameters": [{"name": "attendee_acd_external", "value": "queue1"}],
 *   "details": {                        required, with its guest and agent blocks
 *     "id": 42,
 *     "mobile": true,
 *     "metadata": {},
 *     "recording": {"autoStart": true, "audioOnly": false},
 *     "ocrCollimatorRatio": 0.5, "ocrSafeArea": 0.1,
 *     "savePicture": {"media": "local", "type": "png"},
 *     "callDistribution": 1,            0 = ACD, 2 = CODE, anything else DIRECT
 *     "consent": {"id": 3, "title": "...", "message": "...", "termsLabel": "...",
 *                 "termsUrl": "...", "positiveButton": "...", "negativeButton": "..."},
 *     "guest": {"videoProfile": "md", "videoCapture": "front", "camera": 1, "pointer": 1,
 *               "muted": 0, "messageOverlayTimeout": 5, "quickbar": true, "enabled": true,
 *               "survey": {"immediate": false, "button": "...", "title": "...", "raw": "survey/1"},
 *               "mobileButtons": "0,1,2"},
 *     "agent": {"videoProfile": "md", "videoCapture": "rear", "camera": 1, "pointer": 1,
 *               "muted": 0, "guestVideoWhileTakePicture": 1, "survey": {...},
 *               "localButtons": "0,1", "remoteButtons": "0"},
 *     "attendee": {"videoProfile": "sd", "videoCapture": "front", "camera": 1, "muted": 0,
 *                  "attendeeButtons": "0"}   optional; an ATTENDEE call needs it
 *   }
 * }
 * </pre>
 * videoProfile is md|sd, videoCapture front|rear, the 0/1 values are flags, the button lists are
 * CallButton ordinals. A survey address that is relative is resolved against the document's URL.
 */
public class ResponseParser {

    private static final Moshi MOSHI = new Moshi.Builder().add(new ConsentAdapter()).build();

    public UsecaseDetails details;
    public String hashValue;
    public ConsentData consent;
    public ChannelData channel;
    public BarData bar;
    public LanguageId language;
    public List<ParameterData> parameters;
    CallSession.Role role;
    String caseId;

    /**
     * Throws when the body is not such a document (the caller treats any exception as a failed
     * fetch).
     */
    public static ResponseParser parse(String url, String body) throws IOException {
        final ResponseParser parser = MOSHI.adapter(ResponseParser.class).fromJson(body);
        if (parser == null || parser.details == null) {
            throw new IOException("No use case details in " + url);
        }
        resolveSurvey(url, parser.details.guest != null ? parser.details.guest.survey : null);
        resolveSurvey(url, parser.details.agent != null ? parser.details.agent.survey : null);
        return parser;
    }

    private static void resolveSurvey(String url, Survey survey) {
        if (survey != null && survey.raw != null && url != null) {
            survey.raw = URI.create(url).resolve(survey.raw).toString();
        }
    }

    public CallSession.Role getRole() {
        return role != null ? role : CallSession.Role.GUEST;
    }

    public String getCaseId() {
        return caseId;
    }

    public static class ConsentData {
        public String agentName;
        public String userId;
        public String caseId;
        public String scenarioName;
    }

    public static class ChannelData {
        public long id;
        public int productId;
    }

    public static class BarData {
        public long id;
    }

    public static class LanguageId {
        public long id;
    }

    public static class ParameterData {
        public String name;
        public String value;
    }

    public static class UsecaseDetails {
        public long id;
        public boolean mobile;
        public ModelMetadata metadata;
        public RecordingData recording;
        public Float ocrCollimatorRatio;
        public Float ocrSafeArea;
        public SavePictureData savePicture;
        public int callDistribution;
        public Consent consent;
        public GuestDetails guest;
        public AgentDetails agent;
        public AttendeeDetails attendee;

        public static class RecordingData {
            public boolean autoStart;
            public boolean audioOnly;
        }

        public static class GuestDetails {
            public String videoProfile;
            public String videoCapture;
            public int camera;
            public int pointer;
            public int muted;
            public int messageOverlayTimeout;
            public boolean quickbar;
            public boolean enabled = true;
            public Survey survey;
            public String mobileButtons;
        }

        public static class AgentDetails {
            public String videoProfile;
            public String videoCapture;
            public int camera;
            public int pointer;
            public int muted;
            public int guestVideoWhileTakePicture;
            public Survey survey;
            public String localButtons;
            public String remoteButtons;
        }

        public static class AttendeeDetails {
            public String videoProfile;
            public String videoCapture;
            public int camera;
            public int muted;
            public String attendeeButtons;
        }
    }

    /**
     * The details' consent block becomes a pending Consent built from its values.
     */
    static final class ConsentAdapter {

        @FromJson
        Consent fromJson(ConsentJson json) {
            return new Consent.ConsentBuilder(json.id)
                    .setTitle(json.title)
                    .setMessage(json.message)
                    .setTermsLabel(json.termsLabel)
                    .setTermsUrl(json.termsUrl)
                    .setPositiveButton(json.positiveButton)
                    .setNegativeButton(json.negativeButton)
                    .build();
        }
    }

    static final class ConsentJson {
        int id;
        String title;
        String message;
        String termsLabel;
        String termsUrl;
        String positiveButton;
        String negativeButton;
    }
}
