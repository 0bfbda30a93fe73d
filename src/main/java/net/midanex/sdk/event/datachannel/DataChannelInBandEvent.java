package net.midanex.sdk.event.datachannel;

import net.midanex.sdk.DataChannel;

/**
 * Posted when the other party of the current call sends a message inside the call.
 */
public final class DataChannelInBandEvent {
    private final byte[] data;

    public DataChannelInBandEvent(DataChannel source, byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "DataChannelInBandEvent{length=" + (data != null ? data.length : 0) + '}';
    }
}
