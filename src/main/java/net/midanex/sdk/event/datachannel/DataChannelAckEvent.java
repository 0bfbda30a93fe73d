package net.midanex.sdk.event.datachannel;

import net.midanex.sdk.DataChannel;

/**
 * Posted when a user acknowledges an out-of-band message: the engine gives the message id, the
 * flag of the acknowledgement and the uid of the user who sent it.
 */
public final class DataChannelAckEvent {
    private final int id;
    private final int flag;
    private final String uid;

    public DataChannelAckEvent(DataChannel source, int id, int flag, String uid) {
        this.id = id;
        this.flag = flag;
        this.uid = uid;
    }

    public int getId() {
        return id;
    }

    public int getFlag() {
        return flag;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public String toString() {
        return "DataChannelAckEvent{id=" + id + ", flag=" + flag + ", uid=" + uid + '}';
    }
}
