package net.midanex.sdk.event.datachannel;

import net.midanex.sdk.DataChannel;

/**
 * Posted when another user sends this user a message outside any call.
 */
public final class DataChannelOutOfBandEvent {
    private final DataChannel source;
    private final int type;
    private final String senderUid;
    private final byte[] data;

    public DataChannelOutOfBandEvent(DataChannel source, int type, String senderUid, byte[] data) {
        this.source = source;
        this.type = type;
        this.senderUid = senderUid;
        this.data = data;
    }

    /**
     * @return the message id the sender chose, which tells the kind of message.
     */
    public int getType() {
        return type;
    }

    public String getSenderUid() {
        return senderUid;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Acknowledges this message to its sender with the given flag (0 to 255).
     *
     * @return true if the acknowledgement was sent.
     */
    public boolean ack(int flag) {
        return source.sendAck(senderUid, type, flag);
    }

    @Override
    public String toString() {
        return "DataChannelOutOfBandEvent{type=" + type + ", senderUid=" + senderUid + ", length=" + (data != null ? data.length : 0) + '}';
    }
}
