/*
 * Shows unread incoming messages as an overlay list, oldest first, with an optional quick-actions
 * row holding positive, negative and reply buttons after them. The quick-actions row exists only
 * while the chat settings enable the quick bar and at least one message is listed. Message rows
 * occupy positions 0 to n-1 and the quick-actions row sits at n, because the header count is 0.
 * Rows leave either one at a time through dismissOverlay, which MessageSwipeCallback calls on a
 * swipe, or all together when the expiry runnable fires on the main looper after the configured
 * timeout. Each dismissal marks the affected messages read, so a later setMessages skips them, and
 * updateQuickActions compares quick-row visibility before and after each change to send the
 * matching insert or remove notification.
 */
package com.lanmezo.universal.internal.messaging;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmezo.universal.Ids;
import com.lanmezo.universal.LayoutRes;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.call.CallSession;
import com.lanmezo.universal.internal.messaging.Message.Incoming;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class OverlayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Oldest first: timestamps 200 and 100 give 1, placing 100 ahead. Collections.sort is stable,
     * so equal timestamps keep their insertion order.
     */
    private static final Comparator<? super Incoming> incomingComparator = new Comparator<Incoming>() {
        @Override
        public int compare(Incoming o1, Incoming o2) {
            final long timestamp1 = o1.getTimestamp();
            final long timestamp2 = o2.getTimestamp();

            if (timestamp1 < timestamp2) return -1;
            else if (timestamp1 == timestamp2) return 0;
            else return 1;
        }
    };

    /**
     * Holds only Incoming messages, kept sorted; with no header, an index here equals the adapter
     * position.
     */
    private final List<Incoming> incomingMessages = new ArrayList<>();
    private OverlayClickListener overlayClickListener;
    private OverlayLongClickListener overlayLongClickListener;
    private QuickActionListener quickActionListener;
    private final boolean quickActionsEnabled;
    /**
     * Zero disables automatic dismissal, because scheduleExpiry posts only for a positive delay.
     */
    private final long expireDelayMillis;

    /**
     * The runnable is one fixed instance, so removeCallbacks in cancelExpiry can find and drop the
     * pending post.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable expireRunnable = new Runnable() {
        @Override
        public void run() {
            dismissAll();
        }
    };

    /**
     * Returns null for the quick-actions position, which lies past the end of the list.
     */
    private Incoming getIncomingMessage(int position) {
        return isIncomingPosition(position) ? incomingMessages.get(position) : null;
    }

    /**
     * With 3 messages and the quick bar enabled, position 3 is the quick-actions row.
     */
    private boolean isQuickActionPosition(final int position) {
        return shouldShowQuickActions() && position == getQuickActionsPosition();
    }

    private boolean isIncomingPosition(int position) {
        return position < incomingMessages.size();
    }

	private int getHeaderCount() {
		return 0;
	}

    private int getQuickActionsPosition() {
        return getHeaderCount() + incomingMessages.size();
    }

    /**
     * With no messages the quick-actions row goes too, so an empty overlay has zero items.
     */
    private boolean shouldShowQuickActions() {
        return quickActionsEnabled && !incomingMessages.isEmpty();
    }

    /**
     * The timeout is given in seconds, e.g. 5 becomes 5000 ms. Missing participant attributes or
     * chat settings turn off quick actions and set a zero delay, which disables expiry. The
     * session's usecase must not be null.
     */
    public OverlayAdapter(final CallSession session) {
        final Usecase.ParticipantAttributes attributes = session.usecase.getParticipantAttributes(session.config);
        final Usecase.ChatSettings chatSettings = attributes != null ? attributes.getChat() : null;
        if (chatSettings != null) {
            quickActionsEnabled = chatSettings.isQuickbar();
            expireDelayMillis = TimeUnit.SECONDS.toMillis(chatSettings.getMessageOverlayTimeout());
        } else {
            quickActionsEnabled = false;
            expireDelayMillis = 0;
        }
    }

    /**
     * Replaces the contents, keeping only unread Incoming messages; outgoing and already-read ones
     * are skipped. An empty input returns before expiry is scheduled.
     */
    public void setMessages(final List<Message> messages) {
        incomingMessages.clear();
        if (messages.isEmpty()) {
            notifyDataSetChanged();
            return;
        }

        for (final Message message : messages) {
            if (message instanceof Incoming) {
                final Incoming incoming = (Incoming) message;
                if (!incoming.isRead()) {
                    incomingMessages.add(incoming);
                }
            }
        }
        // Sorted before notifyDataSetChanged(), so rows bind in timestamp order.
        Collections.sort(incomingMessages, incomingComparator);
        notifyDataSetChanged();
        // Restarts the timer, so the timeout counts from this replacement; if no unread message
        // remained, scheduleExpiry only cancels.
        scheduleExpiry();
    }

    public boolean isEmpty() {
        return incomingMessages.isEmpty();
    }

    // Marks every shown message as read and removes them all.
    public void dismissAll() {
        if (incomingMessages.isEmpty()) {
            return;
        }
        // Captured before the list is cleared so updateQuickActions can see that the quick-actions
        // row existed.
        final boolean showedQuickActions = shouldShowQuickActions();
        final int startIndex = getHeaderCount();
        final int count = incomingMessages.size();
        for (final Incoming incoming : incomingMessages) {
            incoming.setRead(true);
        }
        incomingMessages.clear();
        // startIndex and count were taken before the clear. Example: 4 messages gives notifyItemRangeRemoved(0, 4).
        notifyItemRangeRemoved(startIndex, count);
        // With the quick bar on and 4 messages, the range removal leaves the quick row at position
        // 0, and updateQuickActions then sends notifyItemRemoved(0), as getQuickActionsPosition is
        // 0 on the empty list.
        updateQuickActions(showedQuickActions);

        cancelExpiry();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof OverlayViewHolder) {
            ((OverlayViewHolder) holder).recycle();
        } else if (holder instanceof QuickActionsViewHolder) {
            ((QuickActionsViewHolder) holder).recycle();
        }
    }

    public void cancelExpiry() {
        handler.removeCallbacks(expireRunnable);
    }

    /**
     * Every call restarts the full delay: with a 10 s timeout, a call at 8 s moves dismissal to 18
     * s. MessageSwipeCallback calls it when a swipe ends.
     */
    public void scheduleExpiry() {
        cancelExpiry();
        if (incomingMessages.isEmpty()) {
            return;
        }

        if (expireDelayMillis > 0) {
            handler.postDelayed(expireRunnable, expireDelayMillis);
        }
    }

    /**
     * Each holder type gets its own data; any other holder type throws.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof OverlayViewHolder) {
            final OverlayViewHolder messageHolder = (OverlayViewHolder) holder;
            messageHolder.bind(getIncomingMessage(position), overlayClickListener, overlayLongClickListener);
        } else if (holder instanceof QuickActionsViewHolder) {
            final QuickActionsViewHolder quickActionsHolder = (QuickActionsViewHolder) holder;
            // shouldShow is passed along so the row sets itself to GONE when it should not appear.
            quickActionsHolder.bind(shouldShowQuickActions(), quickActionListener);
        } else {
            throw new IllegalStateException();
        }
    }

    public void setOverlayClickListener(OverlayClickListener overlayClickListener) {
        this.overlayClickListener = overlayClickListener;
    }

    public void setOverlayLongClickListener(OverlayLongClickListener overlayLongClickListener) {
        this.overlayLongClickListener = overlayLongClickListener;
    }

    public void setQuickActionListener(QuickActionListener quickActionListener) {
        this.quickActionListener = quickActionListener;
    }

    /**
     * Layout ids double as view types so onCreateViewHolder can inflate them directly; a position
     * beyond the quick-actions slot throws.
     */
    @Override
    public int getItemViewType(int position) {
        if (isIncomingPosition(position)) {
            return OverlayViewHolder.VIEW_TYPE;
        } else if (isQuickActionPosition(position)) {
            return QuickActionsViewHolder.VIEW_TYPE;
        } else {
            throw new IllegalStateException();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(viewType, parent, false);
        if (viewType == OverlayViewHolder.VIEW_TYPE) {
            return new OverlayViewHolder(view);
        } else if (viewType == QuickActionsViewHolder.VIEW_TYPE) {
            return new QuickActionsViewHolder(view);
        }

        return null;
    }

    /**
     * Call after changing the list, passing the visibility from before the change. Example: with
     * the quick bar on, the first addIncoming inserts the message at 0, then showed is false and
     * should is true, so notifyItemInserted(1) adds the quick row.
     */
    private void updateQuickActions(boolean showedQuickActions) {
        if (!showedQuickActions && shouldShowQuickActions()) {
            notifyItemInserted(getQuickActionsPosition());
        } else if (showedQuickActions && !shouldShowQuickActions()) {
            notifyItemRemoved(getQuickActionsPosition());
        } else if (showedQuickActions != shouldShowQuickActions()) {
            notifyItemChanged(getQuickActionsPosition());
        }
    }

    void dismissOverlay(OverlayViewHolder holder) {
        // A holder without a position, or one that has no message, falls back to notifyDataSetChanged() instead of a
        // single-row update.
        final int position = holder.getAdapterPosition();
        final Incoming message = holder.message;
        if (position == RecyclerView.NO_POSITION || message == null) {
            notifyDataSetChanged();
            return;
        }

        // The message is marked read even when the code below falls back to a full refresh, so
        // setMessages will not bring it back.
        message.setRead(true);

        final boolean showedQuickActions = shouldShowQuickActions();
        // Both checks are needed: the position must lie in the message range and the message must
        // still be listed. Otherwise notifyDataSetChanged() is used.
        if (isIncomingPosition(position) && incomingMessages.contains(message)) {
            // Removes the object itself, then notifies at the holder's position; the expiry timer
            // keeps running unchanged.
            incomingMessages.remove(message);
            notifyItemRemoved(position);
            updateQuickActions(showedQuickActions);
        } else {
            notifyDataSetChanged();
        }
    }


    @Override
    public int getItemCount() {
        // E.g. 3 messages with the quick bar on give 4 items; 0 messages give 0.
        return incomingMessages.size() + (shouldShowQuickActions() ? 1 : 0);
    }

    /**
     * Adds without checking the read flag, sorts, and finds the new row's position afterwards.
     * E.g. timestamps [100, 300] plus 200 give index 1, so notifyItemInserted(1) is sent; expiry
     * then restarts from now.
     */
    public void addIncoming(Incoming message) {
        final boolean showedQuickActions = shouldShowQuickActions();
        incomingMessages.add(message);
        Collections.sort(incomingMessages, incomingComparator);
        notifyItemInserted(getHeaderCount() + incomingMessages.indexOf(message));
        updateQuickActions(showedQuickActions);
        scheduleExpiry();
    }

    public static class OverlayViewHolder extends RecyclerView.ViewHolder {
        private static final int VIEW_TYPE = LayoutRes.universal_item_message_overlay;

        TextView textView;
        protected Incoming message;

        private OverlayClickListener clickListener;
        private OverlayLongClickListener longClickListener;

        OverlayViewHolder(View itemView) {
            super(itemView);
            // The overlay item layout must contain a view with id android.R.id.text1.
            textView = itemView.findViewById(android.R.id.text1);
        }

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

        /**
         * The message must not be null because getContent is called on it; only positions of the
         * message view type reach this method.
         */
        void bind(Incoming message, OverlayClickListener clickListener, OverlayLongClickListener longClickListener) {
            this.message = message;
            textView.setText(message.getContent());
            // A null listener leaves any earlier handler attached; recycle is what removes
            // handlers.
            if (clickListener != null) {
                textView.setOnClickListener(onClickListener);
                this.clickListener = clickListener;
            }
            if (longClickListener != null) {
                textView.setOnLongClickListener(onLongClickListener);
                this.longClickListener = longClickListener;
            }
        }

        private View.OnClickListener onClickListener = new View.OnClickListener() {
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
                clickListener.onItemClick(message, OverlayViewHolder.this);
            }
        };

        /**
         * Returns false when any guard fails, so the long press is not consumed; otherwise the
         * listener's result is returned.
         */
        private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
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

                return longClickListener.onItemLongClick(message, OverlayViewHolder.this);
            }
        };
    }

    static class QuickActionsViewHolder extends RecyclerView.ViewHolder {
        private static final int VIEW_TYPE = LayoutRes.universal_item_message_overlay_quick_actions;

        /**
         * Kept so bind can toggle the whole row's visibility.
         */
        private final View itemView;
        private final View negativeButton;
        private final View positiveButton;
        private final View replyButton;
        private QuickActionListener quickActionListener;

        QuickActionsViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            positiveButton = itemView.findViewById(Ids.universal_messages_quick_action_positive);
            negativeButton = itemView.findViewById(Ids.universal_messages_quick_action_negative);
            replyButton = itemView.findViewById(Ids.universal_messages_quick_action_reply);
        }

        void recycle() {
            if (quickActionListener != null) {
                positiveButton.setOnClickListener(null);
                negativeButton.setOnClickListener(null);
                replyButton.setOnClickListener(null);
                quickActionListener = null;
            }
        }

        /**
         * With a null listener the buttons keep their previous handlers; visibility is set either
         * way.
         */
        void bind(boolean shouldShow, QuickActionListener listener) {
            if (listener != null) {
                positiveButton.setOnClickListener(positiveClickListener);
                negativeButton.setOnClickListener(negativeClickListener);
                replyButton.setOnClickListener(replyClickListener);
                quickActionListener = listener;
            }

            itemView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        }

        /**
         * The null check makes a tap after recycle do nothing.
         */
        private View.OnClickListener negativeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (quickActionListener != null) {
                    quickActionListener.onNegative();
                }
            }
        };

        private View.OnClickListener positiveClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (quickActionListener != null) {
                    quickActionListener.onPositive();
                }
            }
        };

        private View.OnClickListener replyClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (quickActionListener != null) {
                    quickActionListener.onReply();
                }
            }
        };
    }

    /**
     * Receives the tapped message and its holder; it is called only for a bound row with no text
     * selected.
     */
    public interface OverlayClickListener {
        void onItemClick(Incoming message, OverlayViewHolder holder);
    }

    public interface OverlayLongClickListener {
        boolean onItemLongClick(Incoming message, OverlayViewHolder holder);
    }

    /**
     * One callback per quick-action button, called only while a listener is bound to the row.
     */
    public interface QuickActionListener {
        void onPositive();

        void onNegative();

        void onReply();
    }
}
