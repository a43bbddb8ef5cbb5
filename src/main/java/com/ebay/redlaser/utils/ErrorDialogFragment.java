package com.ebay.redlaser.utils;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ErrorDialogFragment extends DialogFragment {

    private Dialog mDialog = null;

    /**
     * Must be set before the fragment shows; onCreateDialog returns this dialog as is.
     */
    public void setDialog(Dialog dialog) {
        mDialog = dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        return mDialog;
    }

}
