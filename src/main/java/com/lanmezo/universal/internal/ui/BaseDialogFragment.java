package com.lanmezo.universal.internal.ui;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the call screen's dialogs: hands the host to subclasses once, whichever onAttach the
 * platform calls.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    private Context attachedContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachToContext(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attachedContext = null;
    }

    private void attachToContext(Context context) {
        // onAttach(Context) already calls onAttach(Activity) on older platforms: the host is
        // handed over once.
        if (attachedContext != context) {
            attachedContext = context;
            onAttachToContext(context);
        }
    }

    /**
     * The host the dialog is attached to; subclasses keep it when it implements their listener.
     */
    protected void onAttachToContext(Context context) {
    }
}
