/*
 * Builds the app's AlertDialogs. The three prompt dialogs hand each caller's Command to a
 * CommandWrapper as a button listener and return the dialog unshown. The no-internet dialog is
 * shown directly and tracked in one static field: the show method runs on the UI thread and builds
 * a dialog only while that field is null. Both the OK button and cancelling set the field back to
 * null, which lets a later failure show the dialog again, and both can also finish the activity.
 */
package com.ebay.redlaser.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.WindowManager;

import com.ebay.redlaser.R;
import com.ebay.redlaser.tasks.OnNetworkStatusListener;

public class DialogUtils {
    /********************************************************************************
     * Data
     ********************************************************************************/
    private static AlertDialog mNoInternetErrorDialog = null;

    /********************************************************************************
     * Static Creation methods
     ********************************************************************************/

    /**
     * Create a dialog prompting for the loading of test data.
     *
     * @param context
     * @param yesCommand
     * @param noCommand
     * @return dialog
     */
    public final static AlertDialog createTestDataDialog(Context context, Command yesCommand, Command noCommand) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Back presses and outside touches are ignored, so the dialog closes only through its Yes
        // or No button.
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_load_test_data_title);
        builder.setMessage(R.string.dialog_load_test_data);
        builder.setInverseBackgroundForced(true);
        builder.setNegativeButton(R.string.no, new CommandWrapper(noCommand));
        builder.setPositiveButton(R.string.yes, new CommandWrapper(yesCommand));

        return builder.create();
    }

    /**
     * Create a dialog prompting for the use of location data.
     *
     * @param context
     * @param yesCommand
     * @param noCommand
     * @return dialog
     */
    public final static AlertDialog createLocationDialog(Context context, Command yesCommand, Command noCommand) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // As with the test-data dialog, only the two buttons can close this one.
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_location_title);
        builder.setMessage(R.string.dialog_location);
        builder.setInverseBackgroundForced(true);
        builder.setNegativeButton(R.string.no, new CommandWrapper(noCommand));
        builder.setPositiveButton(R.string.yes, new CommandWrapper(yesCommand));

        return builder.create();
    }

    /**
     * Create a dialog prompting for an app review.
     *
     * @param context
     * @param yesCommand
     * @param noCommand
     * @param laterCommand
     * @return dialog
     */
    public final static AlertDialog createReviewsDialog(Context context, Command yesCommand, Command noCommand, Command laterCommand) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_review_title);
        builder.setMessage(R.string.dialog_review);
        builder.setInverseBackgroundForced(true);
        // The three answers map to Android's button slots: later is negative, no is neutral and
        // yes is positive.
        builder.setNegativeButton(R.string.dialog_review_later, new CommandWrapper(laterCommand));
        builder.setNeutralButton(R.string.dialog_review_no, new CommandWrapper(noCommand));
        builder.setPositiveButton(R.string.dialog_review_yes, new CommandWrapper(yesCommand));

        return builder.create();
    }


    /**
     * Despite its name, this only builds the dialog; the caller must call show() on the result.
     */
    public final static AlertDialog showNoSelectedItemsDialog(Context context){

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.no_selected_items_dialog_title);
        builder.setMessage(R.string.no_selected_items_dialog_message);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    /**
     * show the no network error message
     *
     * @param activity
     * @param doFinishOnDismiss
     * @param networkStatusListener
     */
    public static void showNoInternetErrorDialog(final Activity activity, final boolean doFinishOnDismiss, final OnNetworkStatusListener networkStatusListener) {
        // Dialogs must be created and shown on the UI thread, so this may be called from a worker
        // thread such as a network task.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The null check keeps repeated failures from stacking several dialogs. A
                // finishing activity is skipped because showing a window on it can fail.
                if (mNoInternetErrorDialog == null && !activity.isFinishing()) {
                    try {
                        mNoInternetErrorDialog = createNoInternetErrorDialog(activity, doFinishOnDismiss);
                        // The builder does not turn off cancelling, so the back button takes this
                        // path. It repeats the OK button's work so that both ways out finish the
                        // activity when asked and free the slot.
                        mNoInternetErrorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (doFinishOnDismiss) {
                                    activity.finish();
                                }
                                mNoInternetErrorDialog = null;
                            }
                        });
                        mNoInternetErrorDialog.show();
                        // The listener is told of the failure only when a dialog was actually
                        // shown, not when one was already showing.
                        if (networkStatusListener != null) {
                            networkStatusListener.onNetworkFailed();
                        }
                    } catch (WindowManager.BadTokenException e) {
                        mNoInternetErrorDialog = null;
                        Log.d("ShowNoInternetErrorDialog", e.getMessage());
                    }
                }

            }
        });
    }


    /**
     * create dialog to show no network error message
     *
     * @param activity
     * @param doFinishOnDismiss
     * @return AlertDialog
     */
    private static AlertDialog createNoInternetErrorDialog(final Activity activity, final boolean doFinishOnDismiss) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.error);
        builder.setMessage(R.string.error_no_internet);

        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                if (doFinishOnDismiss) {
                    activity.finish();
                }
                // Frees the static slot so that the next network failure can show the dialog
                // again.
                mNoInternetErrorDialog = null;
            }
        });

        return builder.create();
    }
}
