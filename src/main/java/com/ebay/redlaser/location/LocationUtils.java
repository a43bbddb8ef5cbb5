/*
 * Routes location work to the Google Play services path or the platform path, depending on whether
 * Play services reports itself available. On the platform path, requestLastLocation asks a
 * platform finder for a fix at most an hour old and within 1000 m, hands the result to the
 * caller's listener and cancels the finder. Otherwise it defers to FusedLocationService. Any
 * availability check made with HomeActivity may show the Play services error dialog once and
 * record that in shared preferences.
 */
package com.ebay.redlaser.location;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.ebay.redlaser.home.HomeActivity;
import com.ebay.redlaser.location.base.ILastLocationFinder;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class LocationUtils {
    private static final String PLAY_SERVICES_DETECTION_TAG = "play services detection";

    public static void requestLastLocation(Context ctx, ILocationConnectionListener listener,
            String identifier) {
        Class<?> locationClass = getLocationServiceClass(ctx);
        // Until a FusedLocationService has made the client in this process, the platform finder
        // answers as on the legacy path.
        if (locationClass == LegacyLocationService.class || !FusedLocationService.hasLocationClient()) {
        	//use the platform specific last location finder
            ILastLocationFinder lastLocationFinder =
                    PlatformSpecificImplementationFactory.getLastLocationFinder(ctx);
            // Runs synchronously and yields only the cached fix, which may be null; the listener
            // gets it right away.
            Location location = lastLocationFinder.getLastBestLocation(1000,
                    System.currentTimeMillis() - 3600000L); // one hour ago
            listener.onLastLocationReceived(identifier, location);
            // Cancelling right after delivery leaves no request or receiver from this finder
            // outstanding.
            lastLocationFinder.cancel();
        } else {
            FusedLocationService.requestLastLocation(listener, identifier);
        }
    }

    public static void stopListeningForConnection(Context ctx, ILocationConnectionListener listener) {
        Class<?> locationClass = getLocationServiceClass(ctx);
        // Only the fused path has connection listeners to remove; this check can itself show the
        // error dialog.
        if (locationClass != LegacyLocationService.class) {
            FusedLocationService.stopListeningForConnection(listener);
        }
    }

    /**
     * @param ctx Context
     * @return FusedLocationService or LegacyLocationService class depending on availability of
     * Google Play services.
     */
    public static Class<?> getLocationServiceClass(Context ctx) {
        // Availability is checked anew on each call, so the answer can change between calls.
        return servicesConnected(ctx) ? FusedLocationService.class : LegacyLocationService.class;
    }

    public static boolean servicesConnected(Context ctx) {
        if (ctx == null) {
            return false;
        }
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
        if (resultCode == ConnectionResult.SUCCESS) {
            Log.d(PLAY_SERVICES_DETECTION_TAG, "Google Play services is available.");
            return true;
        } else {
            Log.d(PLAY_SERVICES_DETECTION_TAG, "Google play services is unavailable.");

        	//check if flag is already set to avoid successive dialog boxes
            boolean playServicesDialogAlreadyShown = ctx.getSharedPreferences(
                    "redlaser_prefs", 0).getBoolean(
                    "com.ebay.redlaser.pref_play_dialog_shown", false);

            // the error dialog can only be shown from the home activity
            if (!playServicesDialogAlreadyShown && (ctx instanceof HomeActivity)) {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode,
                        (HomeActivity)ctx, 0);
                // When no dialog is returned the flag stays unset, so a later check can try again.
                if (dialog != null) {
                    ErrorDialogFragment errorFragment = new ErrorDialogFragment();
                    errorFragment.setDialog(dialog);
                    errorFragment.show(((HomeActivity)ctx).getSupportFragmentManager(),
                            PLAY_SERVICES_DETECTION_TAG);
                    //set shared preference so that we won't show the dialog box again
                    SharedPreferences.Editor edit = ctx.getSharedPreferences("redlaser_prefs", 0).edit();
                    // Mode 0 is private mode, and the flag persists across restarts, so the dialog
                    // is offered at most once until app data is cleared.
                    edit.putBoolean("com.ebay.redlaser.pref_play_dialog_shown", true);
                    // commit writes synchronously, so the flag is stored before this method
                    // returns false.
                    edit.commit();	                    
                }
            }
            return false;
        }
    }

    /**
     * Wraps a prebuilt Play services dialog so that it is shown and dismissed through the fragment
     * manager.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        private Dialog mDialog = null;

        /**
         * The empty public constructor lets the framework recreate the fragment, in which case
         * mDialog starts null.
         */
        public ErrorDialogFragment() {
        }

        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (mDialog == null) {
                // recreated by the framework: build the error dialog again
                mDialog = GooglePlayServicesUtil.getErrorDialog(
                        GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()),
                        getActivity(), 0);
            }
            if (mDialog == null) {
                // Falls back to DialogFragment's default dialog when no error dialog can be built.
                return super.onCreateDialog(savedInstanceState);
            }
            return mDialog;
        }
    }
}
