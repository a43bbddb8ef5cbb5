package com.ebay.redlaser.home;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.ebay.redlasersdk.RedLaserExtras;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends install and first launch tracking messages via a Rover tracking image.
 */
public final class InstallTracking implements Runnable {

    /**
     * Download and launch URLs are built from this by appending the raw referrer, "/4" and a
     * query. For example, referrer "abc" gives ".../roverimp/1/abc/4?mdnd=download".
     */
    public static final String ROVER_BASE_URL = "http://rover.tracker.example/roverimp/1/";

    /**
     * Each of these four keys holds a pending message URL. A key is removed only after its message
     * was sent with an HTTP 200 reply.
     */
    private static final String INSTALL = "install_tracking_installed";
    private static final String FIRST_RUN = "install_tracking_first_run";
    public static final String ROVER_LAUNCH_URL = "install_tracking_rover_launch_url";
    public static final String ROVER_DOWNLOAD_URL = "install_tracking_rover_download_url";

    /** Installed. */
    private static final String PARAM_INSTALL = "&mdnd=1";

    /** Application launched for first time. */
    private static final String PARAM_FIRST_LAUNCH = "&mlch=1";

    /** Initial state, have not sent any messages. */
    private static final int STATE_CREATED = 0;

    /** Sending {@link #INSTALL} or {@link #ROVER_DOWNLOAD_URL}. */
    private static final int STATE_SENDING_INSTALL = 1;

    /** Sending {@link #FIRST_RUN} or {@link #ROVER_LAUNCH_URL}. */
    private static final int STATE_SENDING_FIRST_LAUNCH = 2;

    private static final String IMPRESSION_ID = "2041594";

    private static final String SCHEME = "http";

    private static final String AUTHORITY = "rover.tracker.example";

    private static final String BASE_PATH_IN = "rover";

    /** Replaces the 'rover' path segment of the incoming URL. */
    private static final String BASE_PATH_OUT = "roverimp";

    /** The single only object that tries to send messages. */
    private static InstallTracking singleInstance = null;

    private final Context context;
    private boolean isFirstRun;
    private int state = STATE_CREATED;

    private InstallTracking(Context context, boolean isFirstRun) {
        this.context = context;
        this.isFirstRun = isFirstRun;
    }

    /**
     * Clears the slot only if it still holds the given instance, so a finishing thread never drops
     * a newer one.
     */
    private static final synchronized void clearInstance(InstallTracking instance) {
        if (singleInstance == instance) {
            singleInstance = null;
        }
    }

    /**
     * Only takes effect before the thread reaches the first-launch step. After that the launch
     * messages stay stored and are sent on a later testFirstRun.
     */
    private final synchronized void addFirstRun() {
        if (state < STATE_SENDING_FIRST_LAUNCH) {
            isFirstRun = true;
        }
    }

    private final synchronized void setState(int state) {
        this.state = state;
    }

    /**
     * @param referrer referrer from the install broadcast.
     * @return tracking message url for sending, else null
     */
    private static final String getOutputUrl(String referrer, ContentResolver resolver) {
        /*
         * Rewrites a "rover" URL into a "roverimp" impression URL and appends
         * the device id, the application id and the impression id.
         */
        String url = null;
        
        Uri intitialUri = Uri.parse(referrer);

        // Check scheme and authority.
        if (SCHEME.equals(intitialUri.getScheme()) 
                && AUTHORITY.equals(intitialUri.getAuthority())) {
            
            Uri.Builder builder = intitialUri.buildUpon(); // This uri we will use to build the new uri

            List<String> path = intitialUri.getPathSegments();

            // Path: "/rover/1/{roverid}/2"
            if (path != null && path.size() == 4 && BASE_PATH_IN.equals(path.get(0))) {
                // Copied so the first segment can be replaced without touching the Uri's own list.
                List<String> pathIn = new ArrayList<String>(path);
                
                // Replace path segment.
                pathIn.set(0 /* 'rover' */, BASE_PATH_OUT /* 'roverimp' */);
                // Clears the inherited path; otherwise appendPath would add the segments after the
                // old ones.
                builder.path(null);
                for (String segment : pathIn) {
                    builder.appendPath(segment);
                }

                // RedLaser pieces to append (unencoded)
                String uid = RedLaserExtras.getDeviceID(resolver);
                String appId = "com.ebay.redlaser";

                builder.appendQueryParameter("udid", uid);
                builder.appendQueryParameter("ai", appId);

                // Append impression id.
                builder.appendQueryParameter("imp", IMPRESSION_ID);
                
                // convert back to URI String
                Uri uri = builder.build();
                // The result always carries a query, which is why PARAM_INSTALL and
                // PARAM_FIRST_LAUNCH can start with "&".
                url = uri.toString();
            }
        } 
        
        return url;
    }

    /**
     * A null or empty referrer does nothing. If the referrer is not a rover URL, only the two
     * ROVER_BASE_URL entries are stored. Values are committed before the thread starts so it can
     * read them.
     */
    static final synchronized void sendInstalledMessage(Context context, String referrer) {
        if (!TextUtils.isEmpty(referrer)) {
            String url = getOutputUrl(referrer, context.getContentResolver());
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            if (url != null) {
                String install = url + PARAM_INSTALL;
                String firstRun = url + PARAM_FIRST_LAUNCH;
                editor.putString(INSTALL, install);
                editor.putString(FIRST_RUN, firstRun);
            }
            String rdlUrl = ROVER_BASE_URL + referrer + "/" + "4" + "?mdnd=download";
            String rlLaunchUrl = ROVER_BASE_URL + referrer + "/" + "4" + "?mlch=launch";
            editor.putString(ROVER_DOWNLOAD_URL, rdlUrl);
            editor.putString(ROVER_LAUNCH_URL, rlLaunchUrl);
            editor.commit();
            // An install broadcast is not a launch, so a new thread skips the first-launch
            // messages.
            onSend(context, false);
        }
    }

    /**
     * Should be called when app launches.
     * <p>If first launch messages are still stored, starts sending them.
     *
     * @param context
     */
    public static final synchronized void testFirstRun(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored launch message also makes the run retry any install message still pending.
        if (prefs.contains(FIRST_RUN) || prefs.contains(ROVER_LAUNCH_URL)) {
            InstallTracking.onSend(context, true);
        }
    }

    /** Initiates sending install messages.  */
    private static final synchronized void onSend(Context context, boolean isFirstRun) {
        // At most one sending thread exists. If one is running and this is a launch, it is asked
        // to include the first-launch messages instead.
        if ((singleInstance != null)) {
            if (isFirstRun) {
                singleInstance.addFirstRun();
            }
        } else {
            // Only let one single thread of this class exist.
            singleInstance = new InstallTracking(context, isFirstRun);
            Thread thread = new Thread(singleInstance);
            thread.start();
        }
    }

    /**
     * An IOException from sendMessage leaves the key in place so a later run can retry it.
     */
    private final void trySend(SharedPreferences prefs, String key) throws IOException {
        String url = prefs.getString(key, null);
        if (url != null) {
            sendMessage(url);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            editor.commit();
        }
    }

    /**
     * Sends message.
     * @param messageUrl
     * @throws IOException If receive an unexpected result.
     */
    private final void sendMessage(String messageUrl) throws IOException {
        // A MalformedURLException is only logged, so trySend still removes that key and the
        // message is dropped.
        try {
            URL url = new URL(messageUrl);

            // This is a process-wide property: it turns off connection reuse for every
            // HttpURLConnection opened afterwards.
            System.setProperty("http.keepAlive", "false");

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            try {
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);
            urlConnection.setUseCaches(false);
            urlConnection.setReadTimeout(10 * 1000);
            urlConnection.setConnectTimeout(10 * 1000); // Timeout in milliseconds.
            urlConnection.setRequestMethod("GET");
            urlConnection.addRequestProperty("User-Agent", "RedLaser Android");

            int responseCode = urlConnection.getResponseCode();
            // Any status other than 200 throws, so the message stays stored.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                String msg = String.valueOf(responseCode);
                String response = urlConnection.getResponseMessage();
                if (!TextUtils.isEmpty(response)) {
                    msg = msg + ": \"" + response + "\"";
                }
                // This is thrown only into logcat.
                throw new IOException(msg);
            }
            } finally {
                urlConnection.disconnect();
            }
        } catch (MalformedURLException e) {
            // Someone messed up a url string.
            e.printStackTrace();
        }
    }

    /** Sends messages.  */
    @Override
    public void run() {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, InstallTracking.class.getName());
            // A partial wake lock keeps the CPU running for the network calls. It is released in
            // the finally block, even when a send throws.
            wakeLock.acquire();

            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                // Install messages go before launch messages. The first IOException aborts the
                // rest, leaving all later keys stored.
                setState(STATE_SENDING_INSTALL);
                trySend(prefs, INSTALL);
                trySend(prefs, ROVER_DOWNLOAD_URL);

                setState(STATE_SENDING_FIRST_LAUNCH);
                if (isFirstRun) {
                    trySend(prefs, FIRST_RUN);
                    trySend(prefs, ROVER_LAUNCH_URL);
                }
            } finally {
                wakeLock.release();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs even after a failure, so a later onSend can start a new thread.
            InstallTracking.clearInstance(this);
        }
    }

    /**
     * Receives the store's install referrer broadcast and hands its "referrer" extra to
     * sendInstalledMessage.
     */
    public static final class InstallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.android.vending.INSTALL_REFERRER".equals(action)) {
                String referrer = intent.getStringExtra("referrer");
                InstallTracking.sendInstalledMessage(context, referrer);
            }
        }
    }
}
