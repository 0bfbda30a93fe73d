/*
 * Takes a snapshot of a call session and device details, then turns it into the JSON string the
 * guest sends. Every value is read once, in the constructor. Later changes to the session are not
 * reflected, so build a new payload each time one is sent.
 */
package com.lanmezo.universal.internal.model;

import android.content.Context;

import com.lanmezo.universal.call.CallSession;
import com.lanmezo.universal.call.JsonHelper;
import com.lanmezo.universal.internal.callhelpers.DeviceInfo;
import com.squareup.moshi.Json;

/**
 * What the guest tells the agent about itself when it asks for a call ("@DIRECT_REQUEST@",
 * "SIPOK@@" and "@ACD@INFO" messages):
 * {"name":"...","caseId":"...","caseReportId":"...","reference":"...","usecase":42,
 * "role":"GUEST","device":{DeviceInfo}}. Absent values are left out.
 */
public final class CallPayload {

    @Json(name = "name")
    final String name;
    @Json(name = "caseId")
    final String caseId;
    @Json(name = "caseReportId")
    final String caseReportId;
    @Json(name = "reference")
    final String reference;
    /**
     * The use case id as an int, taken from session.usecase.parseId().
     */
    @Json(name = "usecase")
    final int usecase;
    @Json(name = "role")
    final CallSession.Role role;
    @Json(name = "device")
    final DeviceInfo device;

    public CallPayload(Context context, CallSession session) {
        // "name" holds the session's own reference, while "reference" below holds the configured
        // call reference; the two come from different sources.
        this.name = session.getReference();
        this.caseId = session.config.getCaseId();
        this.caseReportId = session.getCaseReportId();
        this.reference = session.config.getCallReference();
        this.usecase = session.usecase.parseId();
        this.role = session.config.getRole();
        // Device details are gathered from the context at construction time.
        this.device = new DeviceInfo(context);
    }

    public String serialize() {
        // Serialized through the CallPayload adapter, so the keys are the @Json names above.
        return JsonHelper.toJson(CallPayload.class, this);
    }
}
