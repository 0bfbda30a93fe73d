/*
 * Shows the in-call chat as a dialog with a message list, an input field and a send button. The
 * message store and call session are looked up at construction. onCreate subscribes to the Rtcc
 * bus for incoming messages, and onCreateDialog builds and shows the dialog, then wires its views
 * in setupDialog. Sending goes through MessageStore.sendMessage and appends the result locally;
 * incoming events are marked read and appended. onDestroy unsubscribes and saves any unsent text
 * as the store's draft.
 */
package com.lanmezo.universal.internal.messaging;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.annotation.KeepName;
import com.lanmezo.universal.Ids;
import com.lanmezo.universal.IntegerRes;
import com.lanmezo.universal.LayoutRes;
import com.lanmezo.universal.ReportStrings;
import com.lanmezo.universal.UniversalDrawableIds;
import com.lanmezo.universal.call.CallSession;
import com.lanmezo.universal.internal.ui.BaseDialogFragment;
import com.lanmezo.universal.util.ActivityUtils;
import com.lanmezo.universal.util.DisplayUtils;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.eventbus.Subscribe;

@KeepName
public class MessagesDialogFragment extends BaseDialogFragment implements TextWatcher, View.OnFocusChangeListener, TextView.OnEditorActionListener, MessageAdapter.MessageClickListener, MessageAdapter.MessageLongClickListener {

    private static final String TAG = MessagesDialogFragment.class.getSimpleName();

    /**
     * The tag check prevents a second copy; when one already exists, the transaction is still
     * committed but adds nothing.
     */
    public static void show(FragmentManager fragmentManager) {
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        final Fragment dialog = fragmentManager.findFragmentByTag(TAG);
        if(dialog == null) {
            transaction.add(new MessagesDialogFragment(), TAG);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * True if the dialog window is visible, or otherwise if the fragment is resumed; false when no
     * fragment carries the tag.
     */
    public static boolean isShowing(FragmentManager fragmentManager) {
        final Fragment messagesDialog = fragmentManager.findFragmentByTag(TAG);
        if(messagesDialog instanceof MessagesDialogFragment) {
            Dialog dialog = ((MessagesDialogFragment) messagesDialog).getDialog();
            if(dialog != null && dialog.isShowing()) {
                return true;
            }
        }
        return messagesDialog != null && messagesDialog.isResumed();
    }

    private final Rtcc rtcc = Rtcc.instance();
    private final MessageStore messageStore;
    private final CallSession callSession;

    private MessageAdapter adapter;
    private LinearLayoutManager layoutManager;

    private RecyclerView recyclerView;
    private ImageView sendButton;
    private EditText inputField;

    /**
     * Runs for every instance, including ones the fragment manager recreates, so the store and
     * session come from the call active at that moment.
     */
    public MessagesDialogFragment() {
        this.messageStore = MessageStore.getInstance(rtcc, rtcc.call().getCall());
        this.callSession = CallSession.current();
    }

    /**
     * The send button is enabled only while the input is non-empty. setupDialog also calls this
     * directly to set the initial state.
     */
    @Override
    public void afterTextChanged(Editable s) {
        sendButton.setEnabled(!TextUtils.isEmpty(s));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rtcc.bus().register(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(ReportStrings.universal_messages_dialog_title);
        builder.setIcon(UniversalDrawableIds.universal_ic_close_black_24dp);
        builder.setView(LayoutRes.universal_dialog_messages);

        final AlertDialog dialog = builder.create();
        // The dialog is shown here so its layout is inflated before setupDialog looks up views by
        // id.
        dialog.show();
        setupDialog(dialog);
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        rtcc.bus().unregister(this);
        // Unsent text is saved through setDraft and restored in setupDialog. Empty input saves
        // null.
        Editable editable = (inputField != null ? inputField.getText() : null);
        messageStore.setDraft(!TextUtils.isEmpty(editable) ? editable.toString() : null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the IME send action is consumed; other actions return false and keep their default
        // handling.
        if(EditorInfo.IME_ACTION_SEND == actionId) {
            sendMessage();
            return true;
        }
        return false;
    }

    @Override
    public void onFocusChange(final View v, boolean hasFocus) {
        if(hasFocus) {
            // Posted so the keyboard request runs after the focus change completes.
            v.post(new Runnable() {
                @Override
                public void run() {
                    DisplayUtils.showKeyboard(v);
                }
            });
        }
    }

    @Override
    public void onItemClick(Message message, MessageAdapter.MessageViewHolder holder) {
    }

    @Override
    public boolean onItemLongClick(Message message, MessageAdapter.MessageViewHolder holder) {
        // The application context is used for both the clipboard and the toast.
        final Context context = getActivity().getApplicationContext();
        ActivityUtils.copyToClipboard(context, message.getContent());
        Toast.makeText(context, ReportStrings.universal_messages_copied_to_clipboard, Toast.LENGTH_SHORT).show();
        return true;
    }

    @Subscribe
    public void onMessageReceivedEvent(final Message.Incoming message) {
        // Marked read because the open dialog is displaying it.
        message.setRead(true);
        adapter.addMessage(message);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    private void setupDialog(Dialog dialog) {
        // Keeps the keyboard open and resizes the window so the list stays above the keyboard.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The title icon set in onCreateDialog serves as the close button; if it is not found, no
        // close handler is set.
        final View close = dialog.findViewById(android.R.id.icon);
        if(close != null) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    dismiss();
                }
            });
        }

        sendButton = dialog.findViewById(Ids.universal_messages_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                sendMessage();
            }
        });

        inputField = dialog.findViewById(Ids.universal_messages_input);
        inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(IntegerRes.universal_messages_max_input_length))});
        inputField.setOnEditorActionListener(this);
        inputField.setOnFocusChangeListener(this);
        inputField.addTextChangedListener(this);
        inputField.requestFocus();

        // A saved draft is restored with the cursor placed at its end.
        final String draft = messageStore.getDraft();
        if(draft != null) {
            inputField.setText(draft);
            inputField.setSelection(inputField.getText().length());
        }

        afterTextChanged(inputField.getText());

        adapter = new MessageAdapter();
        layoutManager = new LinearLayoutManager(getActivity());
        // Items fill from the bottom, so a short list sits next to the input.
        layoutManager.setStackFromEnd(true);

        recyclerView = dialog.findViewById(Ids.universal_messages_recyclerview);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        final RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);

                // Skipped when layoutManager.findLastVisibleItemPosition() reports NO_POSITION. Otherwise every insert
                // scrolls to the final item.
                if(layoutManager.findLastVisibleItemPosition() == RecyclerView.NO_POSITION) {
                    return;
                }

                recyclerView.scrollToPosition(adapter.getItemCount() - 1);
            }
        };

        adapter.registerAdapterDataObserver(adapterObserver);
        adapter.setClickListener(this);
        adapter.setLongClickListener(this);
        // Loaded after the observer is registered, so this insert goes through the same scroll
        // handling as later ones.
        adapter.addMessages(messageStore.getMessages());
    }

    private void sendMessage() {
        Editable input = inputField.getText();
        if(TextUtils.isEmpty(input)) {
            return;
        }
        // The outgoing message is shown locally right away. Clearing the input then fires
        // afterTextChanged, which disables the send button.
        Message.Outgoing message = messageStore.sendMessage(input.toString(), callSession);
        adapter.addMessage(message);
        input.clear();
    }
}
