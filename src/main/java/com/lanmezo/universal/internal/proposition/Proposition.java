package com.lanmezo.universal.internal.proposition;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.call.JsonHelper;
import com.squareup.moshi.Json;

/**
 * An offer the agent pushes during a call (out-of-band data-channel message of type 1337), for
 * the guest to accept, sign when its template asks for it, or deny. Its JSON:
 * <pre>
 * {"id": "p1", "state": "created" | "deleted" | "accepted" | "canceled",
 *  "template": {"title": "Offer", "signature-required": true, "accept-label": "I agree"},
 *  "fields": [{"key": "Price", "value": "10 EUR"}],
 *  "extras": [{"key": "Valid until", "value": "Friday"}]}
 * </pre>
 * isAccepted and isDenied are the guest's answers on this device; they are not part of the JSON.
 */
public class Proposition implements Parcelable {

    public enum State {
        @Json(name = "created")
        CREATED,
        @Json(name = "deleted")
        DELETED,
        @Json(name = "accepted")
        ACCEPTED,
        @Json(name = "canceled")
        CANCELED
    }

    public static class Template {
        @Json(name = "title")
        String title;
        @Json(name = "signature-required")
        boolean signatureRequired;
        @Json(name = "accept-label")
        String acceptLabel;
    }

    public static class KeyValuePair {
        @Json(name = "key")
        String key;
        @Json(name = "value")
        String value;
    }

    @Json(name = "id")
    String id;
    @Json(name = "state")
    State state;
    @Json(name = "template")
    Template template;
    @Json(name = "fields")
    KeyValuePair[] fields;
    @Json(name = "extras")
    KeyValuePair[] extras;

    transient boolean isAccepted;
    transient boolean isDenied;

    Proposition() {
    }

    /**
     * Null when the text is not a proposition: unreadable, or without id or state. The use case is
     * the call's; the template travels in the message.
     */
    public static Proposition fromJson(String json, Usecase usecase) {
        if (json == null) {
            return null;
        }
        Proposition proposition = JsonHelper.fromJson(Proposition.class, json);
        if (proposition == null || proposition.id == null || proposition.state == null) {
            return null;
        }
        return proposition;
    }

    public String id() {
        return id;
    }

    public boolean is(State state) {
        return this.state == state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(state != null ? state.name() : null);
        dest.writeInt(template != null ? 1 : 0);
        if (template != null) {
            dest.writeString(template.title);
            dest.writeInt(template.signatureRequired ? 1 : 0);
            dest.writeString(template.acceptLabel);
        }
        writePairs(dest, fields);
        writePairs(dest, extras);
        dest.writeInt(isAccepted ? 1 : 0);
        dest.writeInt(isDenied ? 1 : 0);
    }

    private static void writePairs(Parcel dest, KeyValuePair[] pairs) {
        dest.writeInt(pairs != null ? pairs.length : -1);
        if (pairs != null) {
            for (KeyValuePair pair : pairs) {
                dest.writeString(pair.key);
                dest.writeString(pair.value);
            }
        }
    }

    private static KeyValuePair[] readPairs(Parcel in) {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        KeyValuePair[] pairs = new KeyValuePair[length];
        for (int i = 0; i < length; i++) {
            pairs[i] = new KeyValuePair();
            pairs[i].key = in.readString();
            pairs[i].value = in.readString();
        }
        return pairs;
    }

    public static final Creator<Proposition> CREATOR = new Creator<Proposition>() {
        @Override
        public Proposition createFromParcel(Parcel in) {
            Proposition proposition = new Proposition();
            proposition.id = in.readString();
            String state = in.readString();
            proposition.state = state != null ? State.valueOf(state) : null;
            if (in.readInt() == 1) {
                proposition.template = new Template();
                proposition.template.title = in.readString();
                proposition.template.signatureRequired = in.readInt() == 1;
                proposition.template.acceptLabel = in.readString();
            }
            proposition.fields = readPairs(in);
            proposition.extras = readPairs(in);
            proposition.isAccepted = in.readInt() == 1;
            proposition.isDenied = in.readInt() == 1;
            return proposition;
        }

        @Override
        public Proposition[] newArray(int size) {
            return new Proposition[size];
        }
    };
}
