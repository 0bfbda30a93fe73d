/*
 * JSON:API resource of type "calls" that is sent to create a call and read back from the response.
 * On the way out, fromCallContext sets state CONNECTED plus the host and link codes from the
 * session config. On the way back, the next-action attribute tells the guest whether to wait or to
 * call.
 */
package com.lanmezo.universal.guest;

import com.lanmezo.universal.call.CallSession;
import com.squareup.moshi.Json;

public class Calls {
    public enum State {
        @Json(name = "connected")
        CONNECTED,
    }
    public enum Action {
        @Json(name = "wait")
        WAIT,
        @Json(name = "call")
        CALL,
    }
    @Json(name = "id")
    String id;
    @Json(name = "type")
    final String type;
    @Json(name = "attributes")
    final CallsAttributes attributes;
    /**
     * Private, so instances come only from fromCallContext or from JSON parsing; type is fixed to
     * "calls" for outgoing documents.
     */
    private Calls(final CallsAttributes attributes) {
        this.type = "calls";
        this.attributes = attributes;
    }
    static Calls fromCallContext(CallSession callContext) {
        final CallsAttributes attrs = new CallsAttributes();
        attrs.state = State.CONNECTED;
        attrs.pincode = callContext.config.getHostCode();
        attrs.suffix = callContext.config.getLinkCode();
        return new Calls(attrs);
    }

    /**
     * Null when the response omits next-action.
     */
    Action getNextAction() {
        return attributes.nextAction;
    }
    
    static class CallsAttributes {
        @Json(name = "uid")
        String uid;
        @Json(name = "pincode")
        String pincode;
        @Json(name = "suffix")
        String suffix;
        @Json(name = "state")
        State state;
        @Json(name = "next-action")
        Calls.Action nextAction;
    }

}
