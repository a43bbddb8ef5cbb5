/*
 * Shows a license dialog until the user accepts it, stores that choice in private preferences, and
 * sends an install ping after acceptance. show() checks the stored flag and, if it is not set,
 * builds a dialog that cannot be cancelled. Accepting writes the flag, logs a tracking event,
 * queues the ping on the given executor and then notifies the activity if it implements
 * OnEulaAgreedTo. Refusing, or cancelling anyway, logs a tracking event and finishes the activity.
 */
package com.ebay.redlaser.eula;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ParseException;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.ebay.redlaser.R;
import com.ebay.redlaser.tasks.AbstractNetworkAsyncTask;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.NetworkTaskParameters;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.Util;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;

public class Eula {
    
    /**
     * Preference file and key for the flag; the value 1 means accepted, and any other value,
     * including a missing key, means the dialog is still needed.
     */
    private static final String PREFERENCES_EULA = "redlaser_prefs";
    private static final String PREFERENCE_EULA_ACCEPTED = "pref_eula";
    
    private static final String PLATFORM = "android";
    
    /**
     * Static, so it is shared across activities and instances; show() reads it to avoid stacking a
     * second dialog while one is visible.
     */
    public static AlertDialog eulaDialog;
    
    /**
     * Created lazily by getInstance(); it holds no state of its own beyond the shared dialog.
     */
    private static Eula instance;
    
    /**
     * An activity passed to show() that implements this is called after acceptance has been
     * stored.
     */
    public static interface OnEulaAgreedTo {
        void onEulaAgreedTo();
    }
    
    private Eula() {}
    
    public static Eula getInstance() {
        if (instance == null) {
            instance = new Eula();
        }
        return instance;
    }
    
    /**
     * Displays the EULA if it has not been accepted yet.
     * 
     * @param activity
     *            the activity
     * @param taskExecutor
     *            the executor for the install ping
     * @return true if the EULA was already accepted, false otherwise
     */
    public boolean show(final Activity activity, final  APITaskExecutor taskExecutor) {
        final SharedPreferences preferences = activity.getSharedPreferences(
                PREFERENCES_EULA, Activity.MODE_PRIVATE);
        // Stays true only when acceptance was already stored; it is false whenever the dialog is
        // shown or is already visible.
        boolean ranSync = true;
        // getInt returns the default -1 when the key is missing, so a fresh install takes this
        // branch.
        if (preferences.getInt(PREFERENCE_EULA_ACCEPTED, -1) != 1) {
            ranSync = false;
            // If an earlier call's dialog is still showing, nothing new is built, but show() still
            // returns false.
            if (null == eulaDialog || !eulaDialog.isShowing()) {
                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                dialogBuilder.setTitle(R.string.eula_title);
                // Back press cannot dismiss the dialog, though any cancel that still happens is
                // routed to refuse().
                dialogBuilder.setCancelable(false);
                dialogBuilder.setInverseBackgroundForced(true);
                dialogBuilder.setPositiveButton(R.string.eula_accept,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Acceptance is stored before the callback, so a show() made from
                                // the callback already returns true.
                                accept(preferences, activity, taskExecutor);
                                if (activity instanceof OnEulaAgreedTo) {
                                    ((OnEulaAgreedTo) activity).onEulaAgreedTo();
                                }
                            }
                        });
                dialogBuilder.setNegativeButton(R.string.eula_refuse,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                refuse(activity);
                            }
                        });
                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        refuse(activity);
                    }
                });
                dialogBuilder.setMessage(readEula(activity));
                eulaDialog = dialogBuilder.create();
                // The message TextView exists only after show(), so making the privacy link
                // clickable has to follow it.
                eulaDialog.show();
                ((TextView) eulaDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod
                        .getInstance());
            }
        }
        return ranSync;
    }

    /**
     * Stores the EULA as agreed and sends the install ping.
     * 
     * @param preferences
     *            the preferences
     * @param activity
     *            the activity
     * @param taskExecutor
     *            the executor for the install ping
     */
    private void accept(SharedPreferences preferences, final Activity activity, final APITaskExecutor taskExecutor) {
        // Records the positive answer under the same event type that refuse() uses with "neg".
        TrackingUtils tracker = new TrackingUtils(activity);
        TrackingUtils.TrackingEvent event = tracker.new TrackingEvent();
        event.eventType = "ANDR.EULA_DISPLAY";
        event.addEventData("response", "pos");
        TrackingService.trackEvent(event);

        // commit() writes synchronously and comes before the URL is built, so acceptance stays
        // stored even if the ping cannot be sent.
        preferences.edit().putInt(PREFERENCE_EULA_ACCEPTED, 1).commit();
        String realUdid = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        String os = Build.VERSION.RELEASE;
        String lang = "US";
        // The query string is the common API parameters with the device's secure Android ID, OS
        // release and a fixed language appended.
        String apiCall = Util.getAPICommonParams("installping", activity)
                + "&sdkver=3.0.1&responseId=OK&realudid=" + realUdid + "&os=" + os + "&lang=" + lang;
        try {
            NetworkTaskParameters installPingTaskParameters = new NetworkTaskParameters();
            installPingTaskParameters.cacheFileName = "InstallPing.rl";
            installPingTaskParameters.url = new URL(apiCall);
            installPingTaskParameters.isRLService = true;

            // The task is queued and then the executor is told to run its pending calls; the
            // response goes through InstallPingTask.parseResponse unchanged.
            InstallPingTask installPingTask = new InstallPingTask(activity); 
            AsyncTaskObject eulaPingTaskObject = new AsyncTaskObject(installPingTaskParameters, installPingTask);
            taskExecutor.addAPICall(eulaPingTaskObject);
            taskExecutor.executeAPICalls();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    
    }

    /**
     * Finishes the activity.
     * 
     * @param activity
     *            the activity
     */
    private void refuse(Activity activity) {
        TrackingUtils tracker = new TrackingUtils(activity);
        TrackingUtils.TrackingEvent event = tracker.new TrackingEvent();
        event.eventType = "ANDR.EULA_DISPLAY";
        event.addEventData("response", "neg");
        TrackingService.trackEvent(event);
        // Finishing the activity is the only effect of refusing besides the tracking event.
        activity.finish();
    }

    /**
     * Returns the EULA text.
     * 
     * @param activity
     *            the activity
     * @return the EULA text
     */
    private static CharSequence readEula(Activity activity) {
        // The link carries the device locale and the platform, so the server can pick the matching
        // document.
        String privacyPolicyUrl = "http://www.app-vendor.example/eula/geteula.php?locale=" + Util.getLocale(activity) + "&platform=" + PLATFORM;
        String urlText = activity.getString(R.string.privacyPolicy);
        String anchor = "<a href=\""+privacyPolicyUrl+"\">"+urlText+"</a>";
        // Returns the localized dialog text, two line breaks, then an anchor labelled with the
        // privacy-policy string, parsed as HTML.
        return Html.fromHtml(activity.getString(R.string.eulaAlertDialogText)+"<br><br>"+anchor);
    }

    /**
     * Inner task for the install ping; parseResponse passes the raw response through.
     */
    class InstallPingTask extends AbstractNetworkAsyncTask {

        public InstallPingTask(Activity activity) {
            super(activity);
        }

        @Override
        protected Object parseResponse(Object object) throws ParseException, JSONException {
            return object;
        }
    }

}
