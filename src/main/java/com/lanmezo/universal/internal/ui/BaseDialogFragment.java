package com.lanmezo.universal.internal.ui;

import android.content.Context;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the call screen's dialogs: hands the host to subclasses once per attach.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    @Override
    public void onAttach(Context context) {
        // Fragment.onAttach(Context) itself calls onAttach(Activity): only this one hands the
        // host over.
        super.onAttach(context);
        onAttachToContext(context);
    }

    /**
     * The host the dialog is attached to; subclasses keep it when it implements their listener.
     */
    protected void onAttachToContext(Context context) {
    }
}
