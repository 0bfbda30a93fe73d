/*
 * Turns a parsed Pincode resource into a flat Code object that Moshi can serialize. The Code keeps
 * the pincode's attributes, the ids of its usecase and case report, and local resent and deleted
 * flags. The constructor copies everything from one Pincode. matches treats two codes as the same
 * when they share a value and a usecase id, and copyStatusFrom uses that test so a freshly built
 * Code can take over the flags of an earlier one.
 */
package com.lanmezo.universal.agent;

import android.text.TextUtils;

import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

public class Code {

    public enum Media {
        @Json(name = "sms")
        SMS,
        @Json(name = "email")
        EMAIL,
        @Json(name = "url")
        URL
    }

    @Json(name = "value")
    final String value;
    @Json(name = "mpi")
    final String mpi;
    @Json(name = "reference")
    final String reference;
    @Json(name = "recipient")
    final String recipient;
    @Json(name = "url")
    final String url;
    @Json(name = "media")
    Media media;
    @Json(name = "usecase")
    final String usecaseId;
    @Json(name = "caseReportId")
    String caseReportId;
    @Json(name = "resent")
    boolean resent;
    @Json(name = "deleted")
    boolean deleted;

    /**
     * Expects pincode.attributes and pincode.relationships to be non-null, because both are read
     * without a check. The resent and deleted flags start as false.
     */
    public Code(Pincode pincode) {
        this.value = pincode.id;
        Pincode.PincodeAttributes attributes = pincode.attributes;
        this.mpi = attributes.mpi;
        this.reference = attributes.reference;
        this.recipient = attributes.recipient;
        this.url = attributes.url;
        // A null media from the server leaves media null, as does a Pincode.Media constant with no
        // case here.
        if (attributes.media != null) switch (attributes.media) {
            case SMS:
                media = Media.SMS;
                break;
            case EMAIL:
                media = Media.EMAIL;
                break;
            case URL:
                media = Media.URL;
                break;
        }
        // When dataOf yields null for a relationship, the matching id stays null rather than
        // failing.
        JsonApi.ResourceIdentifier usecase = JsonApi.JsonApiDocument.dataOf(pincode.relationships.usecase);
        this.usecaseId = usecase != null ? usecase.getId() : null;
        JsonApi.ResourceIdentifier report = JsonApi.JsonApiDocument.dataOf(pincode.relationships.caseReport);
        this.caseReportId = report != null ? report.getId() : null;
    }

    // Keeps the local resent/deleted flags of a code that denotes the same pincode
    void copyStatusFrom(Code that) {
        if (that != null && matches(that)) {
            this.resent = that.resent;
            this.deleted = that.deleted;
        }
    }

    /**
     * TextUtils.equals counts two nulls as equal, so two codes with null values and null usecase
     * ids match. A code with value "A" and usecase "u1" does not match "A" with "u2".
     */
    boolean matches(Code that) {
        if (that == null) {
            return false;
        }
        return (TextUtils.equals(that.getValue(), this.getValue()) &&
                TextUtils.equals(that.getUsecaseId(), this.getUsecaseId()));
    }

    public String getMpi() {
        return mpi;
    }

    public String getReference() {
        return reference;
    }

    public String getUsecaseId() {
        return usecaseId;
    }

    public String getValue() {
        return value;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public String getCaseReportId() {
        return caseReportId;
    }

}
