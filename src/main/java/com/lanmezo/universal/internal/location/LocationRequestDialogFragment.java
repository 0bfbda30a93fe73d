/*
 * Shows a non-cancelable yes/no dialog asking whether location may be used and reports the choice
 * to its host. The host context becomes the listener when the fragment attaches, each button
 * reports its answer through it, and the reference is dropped on detach. A static helper adds the
 * fragment under a fixed tag so only one copy is added.
 */
package com.lanmezo.universal.internal.location;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanmezo.universal.ReportStrings;
import com.lanmezo.universal.internal.ui.BaseDialogFragment;

public class LocationRequestDialogFragment extends BaseDialogFragment {

    private static final String TAG = LocationRequestDialogFragment.class.getSimpleName();


    /**
     * Receives true from the positive button and false from the negative button.
     */
    public interface LocationRequestListener {
        void onResult(boolean result);

    }

    private LocationRequestListener listener;

    /**
     * The host is used as the listener only if it implements LocationRequestListener; otherwise
     * the buttons still close the dialog but report nothing.
     */
    @Override
    protected void onAttachToContext(Context context) {
        if(context instanceof LocationRequestListener) {
            this.listener = (LocationRequestListener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(ReportStrings.universal_location_request);
        builder.setPositiveButton(ReportStrings.universal_location_request_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(listener != null) {
                    listener.onResult(true);
                }
            }
        });
        builder.setNegativeButton(ReportStrings.universal_location_request_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(listener != null) {
                    listener.onResult(false);
                }
            }
        });
        // Cancelation is turned off on the builder, the built dialog and the fragment, so back
        // presses and outside touches cannot close it and the only way out is one of the two
        // buttons.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);
        return dialog;
    }

    /**
     * Cleared so a button press after detach does not call back into a host that is no longer
     * attached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    /**
     * The tag lookup skips adding a second dialog while one is present, and
     * commitAllowingStateLoss lets this run even after the host state has been saved.
     */
    public static void show(FragmentManager fragmentManager) {
        if(fragmentManager.findFragmentByTag(TAG) == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            LocationRequestDialogFragment dialogFragment = LocationRequestDialogFragment.newInstance();
            transaction.add(dialogFragment, TAG);
            transaction.commitAllowingStateLoss();
        }
    }

    public static LocationRequestDialogFragment newInstance() {
        return new LocationRequestDialogFragment();
    }
}
