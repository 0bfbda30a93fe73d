/*
 * Payload of the "guest-ready" message, filled from JSON through its field annotations and also
 * parcelable so it can travel in Android bundles and intents. It identifies a waiting guest by
 * pincode and usecase id, and carries a case report id, guest uid and rtcc token.
 */
package com.lanmezo.universal.fcm.messages;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanmezo.universal.agent.Code;
import com.squareup.moshi.Json;

public class GuestReady implements Parcelable {
    public static final Parcelable.Creator<GuestReady> CREATOR = new Parcelable.Creator<GuestReady>() {
        @Override
        public GuestReady createFromParcel(Parcel in) {
            return new GuestReady(in);
        }

        @Override
        public GuestReady[] newArray(int size) {
            return new GuestReady[size];
        }
    };
    @Json(name = "pincode")
    private String pincode;
    @Json(name = "usecase")
    private int usecaseId;
    @Json(name = "case-report-id")
    private String caseReportId;
    @Json(name = "guest-uid")
    private String guestUid;
    @Json(name = "rtcc-token")
    private String rtccToken;

    public GuestReady() {
    }

    public String getCaseReportId() {
        return caseReportId;
    }

    public String getGuestUid() {
        return guestUid;
    }

    public String getPincode() {
        return pincode;
    }

    public String getRtccToken() {
        return rtccToken;
    }

    public int getUsecaseId() {
        return usecaseId;
    }

    /**
     * This field order is the parcel wire order and must stay identical to the reads in
     * GuestReady(Parcel). It differs from declaration order, with caseReportId written last.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.pincode);
        dest.writeInt(this.usecaseId);
        dest.writeString(this.guestUid);
        dest.writeString(this.rtccToken);
        dest.writeString(this.caseReportId);
    }

    protected GuestReady(Parcel in) {
        this.pincode = in.readString();
        this.usecaseId = in.readInt();
        this.guestUid = in.readString();
        this.rtccToken = in.readString();
        this.caseReportId = in.readString();
    }

    /**
     * A null code never matches. The usecase id is compared as a string, so usecaseId 12 matches a
     * code usecase id of "12" but not "012".
     */
    public boolean matchesCode(final Code code) {
        if (code == null) {
            return false;
        }
        return pincode.equals(code.getValue()) && String.valueOf(usecaseId).equals(code.getUsecaseId());
    }

    /**
     * Two messages count as the same when pincode and usecase id agree; uid, tokens and case
     * report id are ignored, so a repeated notification for the same code compares equal.
     */
    public boolean isSameAs(final GuestReady msg) {
        if (msg == null) {
            return false;
        }
        return pincode.equals(msg.pincode) && usecaseId == msg.usecaseId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
