package com.lanmezo.universal.internal.ui;

import com.lanmezo.universal.internal.proposition.PropositionDialogFragment;

/**
 * What the call screen offers to the parts shown over it.
 */
public final class CallUi {

    private CallUi() {
    }

    /**
     * The call screen as host of its dialogs: it is told when one shows or hides.
     */
    public interface DialogHost extends PropositionDialogFragment.Host {
    }
}
