/*
 * Builds the JSON:API bodies for a recordings resource. create makes the body that registers a new
 * recording, and markStarted and markCompleted build status updates for a recording already known
 * by id. Creation bodies carry the session reference, the Rtcc platform name and links to a
 * usecase, product and case report, with no id and no status. Update bodies carry only the id and
 * a status, leaving reference, realtime and relationships null. Each call returns a new object
 * because every field is final.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.JsonApi;
import com.lanmezo.universal.call.CallSession;
import com.squareup.moshi.Json;

import net.midanex.sdk.Rtcc;

public class Recording {

    @Json(name = "type")
    final String type = "recordings";

    @Json(name = "id")
    final String id;

    @Json(name = "attributes")
    final Attributes attributes;

    @Json(name = "relationships")
    private final RecordingRelationships relationships;

    private Recording(String id, Attributes attributes, RecordingRelationships relationships) {
        this.id = id;
        this.attributes = attributes;
        this.relationships = relationships;
    }

    /**
     * The id is left null for creation. The reference comes from the session, and realtime
     * comes from the Rtcc stats.
     */
    static Recording create(CallSession session, String caseReportId, String usecaseId, String productId) {
        String realtime = Rtcc.instance().stats().getPlatformName();
        String reference = session.getReference();
        Attributes attributes = new Attributes(reference, realtime, null);
        RecordingRelationships relationships = new RecordingRelationships(usecaseId, productId, caseReportId);
        return new Recording(null, attributes, relationships);
    }

    static Recording markStarted(Recording recording) {
        // The given recording needs an id for the update to point anywhere; one straight from
        // create has a null id.
        return new Recording(recording.getId(), new Attributes(null, null, Attributes.Status.STARTED), null);
    }

    public boolean isStarted() {
        Attributes attrs = this.attributes;
        // False when attributes or status is null, as for a creation body, and also for REQUESTED
        // or COMPLETED.
        return (attrs != null ? attrs.status : null) == Attributes.Status.STARTED;
    }

    static Recording markCompleted(Recording recording) {
        return new Recording(recording.getId(), new Attributes(null, null, Attributes.Status.COMPLETED), null);
    }

    public String getId() {
        return id;
    }

    static class Attributes {

        enum Status {
            @Json(name = "started")
            STARTED, @Json(name = "requested")
            REQUESTED, @Json(name = "completed")
            COMPLETED
        }

        @Json(name = "reference")
        final String reference;

        @Json(name = "realtime")
        final String realtime;

        @Json(name = "status")
        final Status status;


        Attributes(String reference, String realtime, Status status) {
            this.reference = reference;
            this.realtime = realtime;
            this.status = status;
        }
    }

    static class RecordingRelationships {

        @Json(name = "usecase")
        final JsonApi.JsonApiDocument<JsonApi.ResourceIdentifier> usecase;

        @Json(name = "product")
        final JsonApi.JsonApiDocument<JsonApi.ResourceIdentifier> product;

        @Json(name = "case-report")
        final JsonApi.JsonApiDocument<JsonApi.ResourceIdentifier> caseReport;

        /**
         * Each id is paired with its fixed type name, such as usecases or case-reports, before
         * being wrapped as a relationship document.
         */
        RecordingRelationships(String usecaseId, String productId, String caseReportId) {
            this.usecase = JsonApi.wrap(JsonApi.ResourceIdentifier.of(usecaseId, "usecases"));
            this.product = JsonApi.wrap(JsonApi.ResourceIdentifier.of(productId, "products"));
            this.caseReport = JsonApi.wrap(JsonApi.ResourceIdentifier.of(caseReportId, "case-reports"));
        }
    }
}
