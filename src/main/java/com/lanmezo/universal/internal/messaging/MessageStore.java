/*
 * Keeps one message history and draft per call: stores are cached in a weak map keyed by Call,
 * while a null call gets a new store that is not cached. sendMessage builds an outgoing message
 * for the current user, appends it, serializes and sends it through the messaging data channel,
 * records in its read flag whether sending succeeded, then posts it on the event bus and reports
 * it. Incoming messages are appended and posted on the global Rtcc bus. getMessages hands out a
 * copy of the list.
 */
package com.lanmezo.universal.internal.messaging;

import android.text.TextUtils;

import com.lanmezo.universal.call.CallSession;
import com.lanmezo.universal.internal.messaging.Message.Incoming;
import com.lanmezo.universal.internal.messaging.Message.Outgoing;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.model.MessageSerializer;
import com.lanmezo.universal.internal.report.ReportDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;

public final class MessageStore {
    /**
     * Weak keys let an entry disappear once its Call is no longer strongly referenced elsewhere;
     * getInstance is synchronized on the class around this map.
     */
    private static final WeakHashMap<Call, MessageStore> stores = new WeakHashMap<>();

    private final Rtcc rtcc;

    private List<Message> messages = new ArrayList<>(20);

    private MessageStore(final Rtcc rtcc) {
        this.rtcc = rtcc;
    }

    /**
     * The same Call always returns the same store while it stays cached; each call with a null
     * Call builds a new one.
     */
    public static synchronized MessageStore getInstance(final Rtcc rtcc, final Call call) {
        if (call == null) {
            return new MessageStore(rtcc);
        } else {
            MessageStore instance = stores.get(call);
            if (instance != null) {
                return instance;
            }

            instance = new MessageStore(rtcc);
            stores.put(call, instance);
            return instance;
        }
    }

    private String draft;

    /**
     * External and PIN users get a composed id, e.g. uid "abc" with suffix "x" gives "_abc_x".
     * Internal and other non-null users read the "uid" extra, and no user gives null.
     */
    public static String currentUserId() {
        final User user = Rtcc.instance().user();
        if (user instanceof User.InternalUser) {
            return user.getExtras().getString("uid");
        }
        if (user instanceof User.ExternalUser) {
            final User.ExternalUser externalUser = (User.ExternalUser) user;
            return "_" + externalUser.getUid() + "_" + externalUser.getSuffix();
        }
        if (user instanceof User.PinUser) {
            User.PinUser pinUser = (User.PinUser) user;
            return "_" + pinUser.getPin() + "_" + pinUser.getSuffix();
        }
        if (user != null) {
            return user.getExtras().getString("uid");
        }
        return null;
    }

    String getDraft() {
        return draft;
    }

    /**
     * A copy, so callers can add or remove entries without touching the store; the Message objects
     * are shared.
     */
    public List<Message> getMessages() {
        return new ArrayList<>(messages);
    }

    /**
     * @return A message that was sent through the data channel, with a decent
     * chance of being displayed remotely, or the likelihood of a persistent failure.
     */
    public Outgoing sendMessage(final String content, final CallSession session) {
        final Message.Builder.OutgoingBuilder builder = Message.outgoingBuilder();
        builder.setUid(currentUserId());
        builder.setContent(content);
        final Message.Outgoing message = builder.build();
        // Appended before sending, so the message stays in the history even when sending fails.
        messages.add(message);

        final String encoded = MessageSerializer.serialize(message);
        // An empty or null encoding skips the send and leaves handled false; the read flag then
        // records whether the data channel accepted it.
        final boolean handled = !TextUtils.isEmpty(encoded) && DataChannelAction.MESSAGING.send(encoded);
        message.setRead(handled);

        if (rtcc != null) {
            rtcc.bus().post(message);
        }

        if (session != null) {
            ReportDispatcher.reportOutgoingMessage(session, message);
        }

        return message;
    }

    /**
     * Posts through Rtcc.instance() rather than the rtcc field this store was built with.
     */
    public void addIncomingMessage(final Incoming incoming) {
        messages.add(incoming);
        Rtcc.instance().bus().post(incoming);
    }

    void setDraft(String newDraft) {
        this.draft = newDraft;
    }
}
