/*
 * Converts chat messages to and from the small JSON object carried as the MESSAGING value.
 * Incoming JSON becomes a Message.Incoming through the message builder, and outgoing messages are
 * copied into the same Wire shape before serializing.
 */
package com.lanmezo.universal.internal.model;

import com.lanmezo.universal.call.JsonHelper;
import com.lanmezo.universal.internal.messaging.Message;
import com.squareup.moshi.Json;

/**
 * Chat messages on the data channel (MESSAGING value): {"uid":"...","content":"...","timestamp":ms}.
 */
public final class MessageSerializer {

    private MessageSerializer() {
    }

    /**
     * Null when the JSON does not parse or carries no content.
     */
    public static Message.Incoming fromJson(String json) {
        // A null string skips parsing; a parse that yields no object also ends in null below.
        final Wire wire = json == null ? null : JsonHelper.fromJson(Wire.class, json);
        if (wire == null || wire.content == null) {
            return null;
        }
        // Only uid and content are passed to the builder; the timestamp in the JSON is not read
        // here.
        return Message.incomingBuilder().withUid(wire.uid).withContent(wire.content).build();
    }

    public static String serialize(Message message) {
        final Wire wire = new Wire();
        wire.uid = message.getUid();
        wire.content = message.getContent();
        // The message's own timestamp is written as a long number.
        wire.timestamp = message.getTimestamp();
        return JsonHelper.toJson(Wire.class, wire);
    }

    static final class Wire {
        @Json(name = "uid")
        String uid;
        @Json(name = "content")
        String content;
        @Json(name = "timestamp")
        long timestamp;
    }
}
