/*
 * Shows a dialog that cannot be dismissed by the user for one proposition, letting them accept or
 * deny it and, when the template requires it, draw and upload a signature. Button clicks start
 * asynchronous requests through PropositionClient. The returned handles are kept in three pending
 * fields, and their non-null state drives the progress view and which controls refreshUi shows or
 * enables. On success or an HTTP error, the session's current proposition is cleared and the
 * dialog closes. On a transport failure, the handle is cleared so the user can retry. Bus events
 * about another new proposition, or the deletion of this one, cancel outstanding requests and
 * close the dialog.
 */
package com.lanmezo.universal.internal.proposition;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.annotation.KeepName;
import com.lanmezo.universal.R;
import com.lanmezo.universal.call.CallSession;
import com.lanmezo.universal.internal.ui.BaseDialogFragment;
import com.lanmezo.universal.ui.IndeterminateImageView;
import com.lanmezo.universal.util.SpanBuilder;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.eventbus.Subscribe;

import retrofit2.Call;

/**
 * Listens to its own SignatureView so that starting or finishing a stroke re-evaluates the confirm
 * and reset buttons.
 */
@KeepName public class PropositionDialogFragment extends BaseDialogFragment implements SignatureView.Listener {
    private static final String TAG = PropositionDialogFragment.class.getSimpleName();

    private static class Keys {
        /**
         * Argument key under which show stores the proposition and onCreate reads it back.
         */
        static final String PROPOSITION = "proposition";
    }

    /**
     * Optional hosting context that is told when the dialog becomes visible or hidden; it is set
     * only if the attached context implements it.
     */
    public interface Host {
        void onDialogShown();

        void onDialogHidden();
    }

    private Host host;
    private Proposition proposition;
    private CallSession session;
    /**
     * Each handle is non-null only while its request is in flight: it is set from the
     * PropositionClient return value and cleared in every callback or by cancelPending.
     */
    private Call<?> pendingAccept;
    private Call<?> pendingDeny;
    private Call<?> pendingSign;
    private View rootView;
    private View messageRootView;
    private Button acceptButton;
    private Button confirmButton;
    private Button denyButton;
    private ImageButton resetButton;
    private SignatureView signatureView;
    private IndeterminateImageView progressView;
    private TextView titleView;
    private TextView messageView;

    /**
     * Derives control state from three flags: a request is pending, the proposition is accepted,
     * and a signature is drawn. For example, once accepted with a sign request pending, the pad
     * becomes INVISIBLE (keeping its space) and is disabled, while confirm stays visible but
     * disabled. Before acceptance the pad and confirm are GONE.
     */
    private void updateButtons() {
        boolean isPending = hasPending();
        boolean isAccepted = isAccepted();
        boolean isSigned = signatureView.hasSignature();
        signatureView.setVisibility(isAccepted ? isPending ? View.INVISIBLE : View.VISIBLE : View.GONE);
        signatureView.setEnabled(!isPending && isAccepted);
        denyButton.setEnabled(!isPending);
        confirmButton.setVisibility(isAccepted ? View.VISIBLE : View.GONE);
        confirmButton.setEnabled(!isPending && isAccepted && isSigned);
        // Reset appears only once accepted strokes exist; it is dimmed to 0.2 alpha and disabled
        // while a request is pending.
        resetButton.setVisibility(isAccepted && isSigned ? View.VISIBLE : View.INVISIBLE);
        resetButton.setEnabled(!isPending && isAccepted && isSigned);
        resetButton.setAlpha(!isPending && isAccepted && isSigned ? 1.0f : 0.2f);
    }

    private void startDeny() {
        // The handle is stored before refreshUi below runs, so hasPending is already true and the
        // buttons are disabled while the deny request is in flight.
        pendingDeny = PropositionClient.cancel(session, proposition.id, new PropositionClient.DenyCallback() {
            private void clearPending() {
                pendingDeny = null;
            }
            @Override public void onSuccess() {
                clearPending();
                // Marks the proposition object as denied before the dialog closes.
                proposition.isDenied = true;
                clearCurrent();
                dismissAllowingStateLoss();
            }
            @Override public void onError() {
                clearPending();
                clearCurrent();
                dismissAllowingStateLoss();
            }
            // A transport failure keeps the dialog open; clearing the handle first lets refreshUi
            // re-enable the buttons so the user can try again.
            @Override public void onFailure() {
                clearPending();
                refreshUi();
            }
        });
        refreshUi();
    }
    private void startAccept() {
        pendingAccept = PropositionClient.accept(session, proposition.id, new PropositionClient.AcceptCallback() {
            private void clearPending() {
                pendingAccept = null;
            }
            @Override public void onSuccess() {
                clearPending();
                proposition.isAccepted = true;
                // When a signature is required, the dialog stays open: isAccepted is now true, so
                // refreshUi switches the title and shows the signature pad with the confirm
                // button.
                if(proposition.template.signatureRequired) {
                    refreshUi();
                } else {
                    clearCurrent();
                    dismissAllowingStateLoss();
                }
            }
            @Override public void onError() {
                clearPending();
                clearCurrent();
                dismissAllowingStateLoss();
            }
            @Override public void onFailure() {
                clearPending();
                refreshUi();
            }
        });
        refreshUi();
    }
    private void startSign() {
        // sign compresses the bitmap into bytes before it returns, so recycling it right after
        // the call is done only once the upload body no longer needs it.
        Bitmap bitmap = signatureView.getBitmap();
        pendingSign = PropositionClient.sign(session, proposition.id, bitmap, new PropositionClient.SignCallback() {
            private void clearPending() {
                pendingSign = null;
            }
            @Override public void onSuccess() {
                clearPending();
                clearCurrent();
                dismissAllowingStateLoss();
            }
            @Override public void onError() {
                clearPending();
                clearCurrent();
                dismissAllowingStateLoss();
            }
            @Override public void onFailure() {
                clearPending();
                refreshUi();
            }
        });
        bitmap.recycle();
        refreshUi();
    }

    /**
     * Cancels each in-flight request and forgets its handle; it is called before the dialog is
     * closed by a bus event.
     */
    private void cancelPending() {
        if(pendingDeny != null) {
            pendingDeny.cancel();
            pendingDeny = null;
        }
        if(pendingAccept != null) {
            pendingAccept.cancel();
            pendingAccept = null;
        }
        if(pendingSign != null) {
            pendingSign.cancel();
            pendingSign = null;
        }
    }

    /**
     * Drops the session's reference to the current proposition once this dialog has settled it.
     */
    private void clearCurrent() {
        session.callState.proposition = null;
    }

    /**
     * If the context does not implement Host, host stays null, and onStart and onStop skip the
     * notifications.
     */
    @Override protected void onAttachToContext(Context context) {
        if(context instanceof Host) {
            host = (Host) context;
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreate");

        // The bus registration is paired with the unregister in onDestroy, not onDestroyView, so a
        // retained instance keeps receiving proposition events across view rebuilds.
        Rtcc.instance().bus().register(this);
        // Retaining the instance keeps the pending handles and their callbacks alive when the
        // activity is recreated.
        setRetainInstance(true);
        setStyle(STYLE_NO_TITLE, R.style.universal_Theme_Dialog_MinWidth);
        // Back presses and outside touches are ignored, so the dialog closes only through the
        // paths in this class.
        setCancelable(false);

        // Read from the arguments bundle that show fills; it is null if the bundle lacks the key.
        proposition = getArguments().getParcelable(Keys.PROPOSITION);
        session = CallSession.current();
        // Nothing to show without a proposition, its template or a running session
        if(proposition == null || proposition.template == null || session == null) {
            dismissAllowingStateLoss();
            return;
        }

    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("onCreateView");
        // Dismissed in onCreate for missing data: no views to build
        if(proposition == null || proposition.template == null || session == null) {
            return null;
        }
        // bindViews must run before refreshUi, because refreshUi and the button helpers use the
        // bound view fields.
        rootView = inflater.inflate(R.layout.universal_dialog_proposition, container, false);
        bindViews(inflater.getContext());
        refreshUi();
        return rootView;
    }
    @Override public void onDestroy() {
        super.onDestroy();
        Rtcc.instance().bus().unregister(this);
    }
    @Override public void onDestroyView() {
        // For a retained dialog, clearing the dismiss message stops the old dialog from dismissing
        // this fragment when its view is destroyed during a configuration change.
        Dialog dialog = getDialog();
        if(dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }
    @Override public void onDetach() {
        super.onDetach();
        host = null;
    }
    // Closes the dialog when another proposition is created or this one is deleted
    @Subscribe public void onPropositionEvent(Proposition updated) {
        // sameId is false when this proposition has no id. Example: while showing "a", a CREATED
        // event for "b" closes the dialog, a CREATED event for "a" is ignored, and a DELETED event
        // closes it only if it is for "a".
        String propositionId = proposition.id;
        String updatedId = updated.id;
        boolean sameId = propositionId != null && propositionId.equals(updatedId);
        if(updated.is(Proposition.State.CREATED) && !sameId) {
            cancelPending();
            dismissAllowingStateLoss();
        } else if(updated.is(Proposition.State.DELETED) && sameId) {
            cancelPending();
            dismissAllowingStateLoss();
        }
    }
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    /**
     * Tells the host the dialog is visible; onStop below reports the matching hidden state.
     */
    @Override public void onStart() {
        super.onStart();
        if(host != null) {
            host.onDialogShown();
        }
    }
    @Override public void onStop() {
        super.onStop();
        if(host != null) {
            host.onDialogHidden();
        }
    }
    /**
     * Reapplies the visibilities derived from the pending handles and acceptance after the system
     * restores view state.
     */
    @Override public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        refreshUi();
    }

    private boolean hasPending() {
        return pendingAccept != null || pendingDeny != null || pendingSign != null;
    }
    private boolean isAccepted() {
        return proposition.isAccepted;
    }

    /**
     * The message area is GONE once the proposition is accepted and INVISIBLE while a request is
     * pending. The accept button disappears after acceptance and is disabled while any request
     * runs.
     */
    private void updateMessageVisibility() {
        boolean isPending = hasPending();
        boolean isAccepted = isAccepted();
        messageView.setVisibility(isAccepted ? View.GONE : isPending ? View.INVISIBLE : View.VISIBLE);
        messageRootView.setVisibility(isAccepted ? View.GONE : isPending ? View.INVISIBLE : View.VISIBLE);
        // Sets the same value as updateButtons, so the deny button state agrees no matter which
        // helper ran last.
        denyButton.setEnabled(!isPending);
        acceptButton.setVisibility(isAccepted ? View.GONE : View.VISIBLE);
        acceptButton.setEnabled(!isPending && !isAccepted);
    }

    private void log(String text) {
        Log.d("Dialog", this + " -> " + text);
    }

    /**
     * Fields become plain "key: value" lines; extras follow after a blank line, in the extras
     * color and bold. Example: fields A=1 and B=2 with extra C=3 give "A: 1\nB: 2\n\nC: 3", with
     * only the last line styled. With neither, the result is empty text.
     */
    private CharSequence buildMessage(Context context) {
        SpanBuilder builder = new SpanBuilder();
        boolean hasFields = proposition.fields != null && proposition.fields.length > 0;
        if(hasFields) {
            boolean isFirst = true;
            for (Proposition.KeyValuePair field : proposition.fields) {
                if (isFirst) isFirst = false;
                else builder.append('\n');
                builder.append(field.key);
                builder.append(": ");
                builder.append(field.value);
            }
        }
        boolean hasExtras = proposition.extras != null && proposition.extras.length > 0;
        if(hasExtras) {
            // The blank-line separator is added only when fields were written, so extras alone
            // start at the very top.
            if(hasFields) {
                builder.append("\n\n");
            }
            // Two spans are opened here, so pop is called twice below.
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.universal_colorPropositionExtras));
            builder.pushSpan(colorSpan);
            builder.pushSpan(new StyleSpan(Typeface.BOLD));
            boolean isFirst = true;
            for (Proposition.KeyValuePair extra : proposition.extras) {
                if (isFirst) isFirst = false;
                else builder.append('\n');
                builder.append(extra.key);
                builder.append(": ");
                builder.append(extra.value);
            }
            builder.pop();
            builder.pop();
        }
        return builder.build();
    }

    private void refreshUi() {
        // Callbacks can arrive after the fragment has been removed; returning early avoids
        // touching views of a fragment that is no longer added.
        if(!isAdded()) {
            return;
        }
        if(hasPending()) {
            progressView.fadeIn();
        } else {
            progressView.fadeOut(true);
        }
        // Before acceptance the title is the template's title; after acceptance it switches to the
        // signature prompt.
        titleView.setText((proposition.isAccepted) ?
            getText(R.string.universal_proposition_title_signature) :
            proposition.template.title
        );
        updateMessageVisibility();
        updateButtons();
    }

    /**
     * The tag is keyed by proposition id, so show adds at most one dialog per proposition. For id
     * "42" the tag is "PropositionDialogFragment_42"; a null proposition uses the bare class name.
     */
    private static String tagFor(Proposition proposition) {
        return proposition == null ? TAG : TAG+"_"+proposition.id;
    }

    /**
     * Adds a dialog only if none with this proposition's tag exists. The commit allows state loss
     * so it can run after the host has saved its state; when nothing was added, the transaction it
     * commits is empty.
     */
    public static void show(FragmentManager fm, Proposition proposition) {
        FragmentTransaction ft = fm.beginTransaction();
        boolean wasAdded = fm.findFragmentByTag(tagFor(proposition)) != null;
        if(!wasAdded) {
            Fragment fragment = new PropositionDialogFragment();
            Bundle args = new Bundle(1);
            args.putParcelable(Keys.PROPOSITION, proposition);
            fragment.setArguments(args);
            ft.add(fragment, tagFor(proposition));
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * Looks up each view, wires its click handler and fills the message text once. The signature
     * pad gets this fragment as its listener and its ink color from resources.
     */
    private void bindViews(Context context) {
        progressView = rootView.findViewById(R.id.universal_proposition_progress);
        titleView = rootView.findViewById(R.id.universal_proposition_title);
        resetButton = rootView.findViewById(R.id.universal_proposition_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                signatureView.clear();
            }
        });
        messageRootView = rootView.findViewById(R.id.universal_proposition_message_root);
        messageView = rootView.findViewById(R.id.universal_proposition_message);
        messageView.setText(buildMessage(context));

        acceptButton = rootView.findViewById(R.id.universal_proposition_accept);
        // TextUtils.isEmpty is true for both null and "", so in either case the button keeps the
        // label from the layout.
        if(!TextUtils.isEmpty(proposition.template.acceptLabel)) {
            acceptButton.setText(proposition.template.acceptLabel);
        }
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                startAccept();
            }
        });
        confirmButton = rootView.findViewById(R.id.universal_proposition_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                startSign();
            }
        });
        denyButton = rootView.findViewById(R.id.universal_proposition_deny);
        denyButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                startDeny();
            }
        });
        signatureView = rootView.findViewById(R.id.universal_proposition_signature);
        signatureView.setListener(this);
        signatureView.setColor(ContextCompat.getColor(context, R.color.universal_colorPropositionSignature));
    }
    /**
     * Finishing a stroke can make a signature present, which enables confirm and shows reset.
     */
    @Override public void onSignatureFinished() {
        updateButtons();
    }

    @Override public void onSignatureStarted() {
        updateButtons();
    }
}
