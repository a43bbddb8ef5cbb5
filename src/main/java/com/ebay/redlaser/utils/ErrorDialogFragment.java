package com.ebay.redlaser.utils;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ErrorDialogFragment extends DialogFragment {

    private Dialog mDialog = null;

    /**
     * Must be set before the fragment shows; onCreateDialog returns this dialog as is. A fragment
     * that the framework recreates has no dialog and shows nothing.
     */
    public void setDialog(Dialog dialog) {
        mDialog = dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        if (mDialog == null) {
            setShowsDialog(false);
        }
        return mDialog;
    }

}
