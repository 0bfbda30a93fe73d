package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * Posted when the engine gives the call its SIP id.
 */
public final class SipIdEvent extends CallEvent {
    private final String sipId;

    public SipIdEvent(Call call, String sipId) {
        super(call);
        this.sipId = sipId;
    }

    public String getSipId() {
        return sipId;
    }

    @Override
    public String toString() {
        return "SipIdEvent{call=" + call.getId() + ", sipId=" + sipId + '}';
    }
}
