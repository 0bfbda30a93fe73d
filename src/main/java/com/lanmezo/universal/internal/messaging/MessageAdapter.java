/*
 * Shows a chat history as a RecyclerView list of plain TextView rows, kept in the order messages
 * were added. Incoming messages align to the start in the layout's own text color, and outgoing
 * ones align to the end in the outgoing color resource. The click and long-click listeners set on
 * the adapter are handed to each holder when it binds. The holder's own view listeners then
 * forward a tap only when a message is bound, a listener is set, the row has an adapter position
 * and no text is selected. Recycling detaches these listeners and clears the text, so a reused
 * view carries nothing from its previous row.
 */
package com.lanmezo.universal.internal.messaging;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmezo.universal.ColorRes;
import com.lanmezo.universal.LayoutRes;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter {
    private MessageClickListener clickListener;
    private MessageLongClickListener longClickListener;

    /**
     * List index equals adapter position; nothing in this class removes entries, so rows only ever
     * get appended.
     */
    private final List<Message> messages = new ArrayList<>();

    private Message getMessage(final int position) {
        return messages.get(position);
    }

    void setClickListener(final MessageClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because holders come from createMessageViewHolder, which builds only
        // MessageViewHolder.
        bindMessage((MessageViewHolder) holder, position);
    }

    /**
     * The view type is itself a layout resource id, so it is inflated directly before being
     * checked.
     */
    public MessageViewHolder createMessageViewHolder(final ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // If a different viewType (eg: for a header or a footer) is received, null will
        // be returned.
        final View view = inflater.inflate(viewType, parent, false);
        if (viewType == MessageViewHolder.VIEW_TYPE) {
            return new MessageViewHolder(view);
        }
        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // See `createMessageViewHolder`.
        return createMessageViewHolder(parent, viewType);
    }

    void setLongClickListener(final MessageLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * Passes the adapter's current listeners, so a listener set later reaches only rows bound
     * after that.
     */
    public void bindMessage(MessageViewHolder holder, int position) {
        holder.bind(messages.get(position), clickListener, longClickListener);
    }

    @Override
    public int getItemViewType(final int position) {
        // A non-null entry maps to the item layout id, which createMessageViewHolder inflates; a
        // null entry yields -1.
        final Message message = getMessage(position);
        if (message != null) {
            return MessageViewHolder.VIEW_TYPE;
        }
        return -1;
    }

    public void recycleHolder(MessageViewHolder holder) {
        super.onViewRecycled(holder);
        holder.recycle();
    }

    @Override
    public void onViewRecycled(final RecyclerView.ViewHolder holder) {
        recycleHolder((MessageViewHolder) holder);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    void addMessages(final List<Message> msgs) {
        if (msgs.isEmpty()) {
            return;
        }
        // Example: 5 stored plus 3 new gives notifyItemRangeInserted(5, 3), because the new block starts at the old
        // size. Empty input returns earlier, so a zero-length range is never reported.
        final int start = messages.size();
        messages.addAll(msgs);
        notifyItemRangeInserted(start, msgs.size());
    }

    /**
     * The new entry is always last, e.g. 5 stored becomes 6 and notifyItemInserted(5) is sent.
     */
    void addMessage(final Message message) {
        messages.add(message);
        notifyItemInserted(messages.size() - 1);
    }

    static class MessageViewHolder extends RecyclerView.ViewHolder {
        /**
         * The layout resource id doubles as the view type, which lets createMessageViewHolder
         * inflate it unchanged.
         */
        static final int VIEW_TYPE = LayoutRes.universal_item_message;

        protected final TextView textView;

        private MessageClickListener clickListener;
        private MessageLongClickListener longClickListener;

        /**
         * Read once from the freshly inflated view, so an incoming row can restore it after the
         * holder last showed an outgoing color.
         */
        private final int defaultTextColor;
        protected Message message;

        MessageViewHolder(final View itemView) {
            super(itemView);
            // The item layout's root view must be a TextView, or this cast throws.
            textView = (TextView) itemView;
            defaultTextColor = textView.getCurrentTextColor();
        }

        /**
         * Each view listener is detached only if bind attached it, which it does only when a
         * non-null listener was given.
         */
        void recycle() {
            if (clickListener != null) {
                textView.setOnClickListener(null);
                clickListener = null;
            }
            if (longClickListener != null) {
                textView.setOnLongClickListener(null);
                longClickListener = null;
            }
            textView.setText(null);
            message = null;
        }

        protected void bind(final Message message, MessageClickListener clickListener, MessageLongClickListener longClickListener) {
            this.message = message;

            textView.setText(message.getContent());

            // A null listener leaves the view's existing handler in place; only recycle removes
            // handlers.
            if (clickListener != null) {
                textView.setOnClickListener(onClickListener);
                this.clickListener = clickListener;
            }
            if (longClickListener != null) {
                textView.setOnLongClickListener(onLongClickListener);
                this.longClickListener = longClickListener;
            }

            // A message that is neither Incoming nor Outgoing keeps whatever gravity and color the
            // view last had.
            if (message instanceof Message.Incoming) {
                textView.setGravity(Gravity.START);
                textView.setTextColor(defaultTextColor);
            } else if (message instanceof Message.Outgoing) {
                textView.setGravity(Gravity.END);
                final Context context = itemView.getContext();
                final int textColor = ContextCompat.getColor(context, ColorRes.universal_messages_outgoing_text);
                textView.setTextColor(textColor);
            }
        }

        /**
         * One instance per holder that reads the holder's current fields, so bind can reattach it
         * without creating a new listener.
         */
        private final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (message == null) {
                    return;
                }
                if (clickListener == null) {
                    return;
                }

                if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }

                // Ignore clicks while text is selected
                if (textView.getSelectionStart() != -1 ||
                        textView.getSelectionEnd() != -1) {
                    return;
                }

                // Reached only with a bound message, a listener, a known position, and no selection
                // (both ends -1).
                clickListener.onItemClick(message, MessageViewHolder.this);
            }
        };

        /**
         * Returning false on any failed check tells the view the long press was not consumed;
         * otherwise the listener's own result is returned.
         */
        private final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (message == null) {
                    return false;
                }
                if (longClickListener == null) {
                    return false;
                }

                if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return false;
                }

                if (textView.getSelectionStart() != -1 ||
                        textView.getSelectionEnd() != -1) {
                    return false;
                }

                return longClickListener.onItemLongClick(message, MessageViewHolder.this);
            }
        };
    }

    public interface MessageClickListener {
        void onItemClick(Message message, MessageViewHolder holder);
    }

    public interface MessageLongClickListener {
        boolean onItemLongClick(Message message, MessageViewHolder holder);
    }
}
