/*
 * Shows a dialog that lets the user pick what to share during a call: a camera picture, a gallery
 * picture or a gallery video. The choice goes to the attached context when that context implements
 * ShareMediaListener, and cancelling the dialog reports onDismiss instead. Between onStart and
 * onStop the dialog sets shareDialogShown on the current CallSession's state, and it clears the
 * flag again on stop.
 */
package com.lanmezo.universal.internal.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanmezo.universal.ReportStrings;
import com.lanmezo.universal.call.CallSession;

public class ShareMediaDialog extends BaseDialogFragment {

    private static final String TAG = ShareMediaDialog.class.getSimpleName();

    private ShareMediaListener listener;

    /**
     * The dialog is added only when no fragment with TAG is present, so repeated calls do not
     * stack a second copy.
     */
    public static void show(FragmentManager fragmentManager) {
        if (fragmentManager.findFragmentByTag(TAG) == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(ShareMediaDialog.newInstance(), TAG);
            transaction.commit();
        }
    }

    public static ShareMediaDialog newInstance() {
        return new ShareMediaDialog();
    }

    public interface ShareMediaListener {

        void onCameraPictureChosen();

        void onGalleryPictureChosen();

        void onGalleryVideoChosen();

        void onDismiss();
    }

    @Override
    protected void onAttachToContext(Context context) {
        // If the context does not implement ShareMediaListener, listener stays null, and item taps
        // and cancels then do nothing.
        if (context instanceof ShareMediaListener) {
            listener = (ShareMediaListener) context;
        }
    }

    /**
     * Only a cancel, such as a back press or a touch outside the dialog, reaches onDismiss;
     * choosing an item does not call it.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onDismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final CharSequence[] items = new CharSequence[]{
                getText(ReportStrings.universal_call_share_picture_camera),
                getText(ReportStrings.universal_call_share_picture_gallery),
                getText(ReportStrings.universal_call_share_video_gallery)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(ReportStrings.universal_call_share_content_title);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            // The item index follows the order of the items array: 0 is the camera picture, 1 the
            // gallery picture and 2 the gallery video. Reordering the array needs the same change
            // in this switch.
            public void onClick(DialogInterface dialog, int item) {
                if (listener != null) {
                    switch (item) {
                        case 0:
                            listener.onCameraPictureChosen();
                            break;
                        case 1:
                            listener.onGalleryPictureChosen();
                            break;
                        case 2:
                            listener.onGalleryVideoChosen();
                            break;
                    }
                }
            }
        });
        return builder.create();
    }

    /**
     * Dropping the listener here keeps the fragment from calling or holding the detached context.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        CallSession callSession = CallSession.current();
        if (callSession != null) {
            callSession.callState.shareDialogShown = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        CallSession callSession = CallSession.current();
        if (callSession != null) {
            callSession.callState.shareDialogShown = false;
        }
    }
}
