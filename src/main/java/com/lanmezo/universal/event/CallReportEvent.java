package com.lanmezo.universal.event;

import net.midanex.sdk.Call;
import net.midanex.sdk.event.call.CallEvent;

/**
 * Call report event.
 *  @see net.midanex.sdk.Call.EndReason
 *
 */
public class CallReportEvent extends CallEvent {

    /**
     * A basic convenience {@link net.midanex.sdk.event.call.CallEvent} sub-class, adding simple getters.
     *
     * @param call The {@link net.midanex.sdk.Call} handle.
     */
    public CallReportEvent(final Call call) {
        // Nothing is captured here; every getter below asks the wrapped Call at the moment it is
        // called.
        super(call);
    }

    /**
     * @return duration of an active call.
     */
    public long getActiveDuration() {
        return call.getActiveDuration();
    }

    /**
     * @return total call duration.
     */
    public long getDuration() {
        return call.getDuration();
    }

    /**
     * @return the call {@link net.midanex.sdk.Call.EndReason}.
     */
    public Call.EndReason getResult() {
        return call.getEndReason();
    }

    @Override
    public String toString() {
        // Prints only the call id, then calls the three getters, so each toString reads the Call
        // again.
        return "CallReportEvent{" +
                "call=" + call.getId() +
                ", duration=" + getDuration() +
                ", activeDuration=" + getActiveDuration() +
                ", result=" + getResult() +
                '}';
    }

}
