/*
 * Request body that opens an agent request, wrapped under "agent_request". Besides the caller's
 * partner, uid, usecase, product, reference and case, it always sends status "attendee_request",
 * client mode "mobileApp", os "android", and a device class read from the screen configuration.
 */
package com.lanmezo.universal.guest;

import android.content.Context;
import android.content.res.Configuration;

import com.squareup.moshi.Json;

public class CreateAgentRequestBody {
    @Json(name = "agent_request")
    CreateAgentRequestAttributes data;

    public static class CreateAgentRequestAttributes {
        @Json(name = "status")
        String status = "attendee_request";
        @Json(name = "clientMode")
        String clientMode = "mobileApp";
        @Json(name = "os")
        String os = "android";
        @Json(name = "partner")
        String partner;
        @Json(name = "uid")
        String uid;
        @Json(name = "usecase")
        int usecaseId;
        @Json(name = "product")
        int productId;
        @Json(name = "reference")
        String reference;
        @Json(name = "case")
        String caseId;
        @Json(name = "device")
        String device;

        public CreateAgentRequestAttributes(final Context context, final String partner, final String uid, final int usecaseId, final int productId, final String reference, final String caseId) {
            this.partner = partner;
            this.uid = uid;
            this.usecaseId = usecaseId;
            this.productId = productId;
            this.reference = reference;
            this.caseId = caseId;

            // A smallest screen width of 600dp or more is reported as "tablet" and anything
            // narrower as "mobile", so a 600dp device is a tablet and a 599dp device is a mobile.
            // smallestScreenWidthDp does not change with rotation.
            final Configuration c = context.getResources().getConfiguration();
            if (c.smallestScreenWidthDp >= 600) {
                this.device = "tablet";
            } else {
                this.device = "mobile";
            }
        }
    }

    /**
     * Only wraps the arguments. The context is used once, for the device class, and is not kept.
     */
    public CreateAgentRequestBody(final Context context, final String partner, final String uid, final int usecaseId, final int productId, final String reference, final String caseId) {
        this.data = new CreateAgentRequestAttributes(context, partner, uid, usecaseId, productId, reference, caseId);
    }

}
