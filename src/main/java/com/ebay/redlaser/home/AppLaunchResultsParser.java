/*
 * Turns the JSON text of an app-launch response into an AppLaunch value object.
 * parseAppLaunchInfoResult builds one JSONObject and copies each of six optional top-level keys
 * into the matching setter when the key is present. Any key that is absent leaves its field null,
 * and a null input gives a null result. AppLaunch is an inner class, so each instance is tied to a
 * parser instance, and its messages and last-message-id fields are not filled by this parser.
 */
package com.ebay.redlaser.home;

import android.net.ParseException;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppLaunchResultsParser {

    private static final String SERVER = "server";
    private static final String DISABLE_CAPTURE = "disable_capture";
    private static final String DISABLE_CAPTURE_MESSAGE = "disable_capture_message";
    private static final String SAMPLE_UPCS = "sample_upcs";
    private static final String ABOUT_VERSION_ID = "about_version_id";
    private static final String ABOUT_CONTENT = "about_content";

    /**
     * Throws JSONException when the text is not a JSON object or sample_upcs is not an array; an
     * absent key is simply skipped, so "{}" yields an AppLaunch whose getters all return null.
     */
    public AppLaunch parseAppLaunchInfoResult(String resultsString)
            throws JSONException, ParseException, IOException {

        AppLaunch appLaunch = new AppLaunch();

        // A null string returns null rather than an empty AppLaunch, so callers must handle both
        // outcomes.
        if (resultsString == null) {
            appLaunch = null;
        } else {
            JSONObject results = new JSONObject(resultsString);

            if (results.has(SERVER)) {
                appLaunch.setServer(results.getString(SERVER));
            }

            if (results.has(DISABLE_CAPTURE)) {
                appLaunch.setDisableCapture(results.getString(DISABLE_CAPTURE));
            }

            if (results.has(DISABLE_CAPTURE_MESSAGE)) {
                appLaunch.setDisableCaptureMessage(results.getString(DISABLE_CAPTURE_MESSAGE));
            }

            if (results.has(SAMPLE_UPCS)) {
                JSONArray sampleUpcs = results.getJSONArray(SAMPLE_UPCS);
                // The array is copied in order into a String array of the same length: ["a","b"]
                // gives a String[2] holding "a" then "b", and an empty array gives a zero-length
                // array rather than null.
                String[] sampleUpcsStrs = new String[sampleUpcs.length()];
                for (int i = 0; i < sampleUpcs.length(); i++) {
                    sampleUpcsStrs[i] = sampleUpcs.getString(i);
                }
                appLaunch.setSampleUpcs(sampleUpcsStrs);
            }

            if (results.has(ABOUT_VERSION_ID)) {
                appLaunch.setAboutVersionId(results.getString(ABOUT_VERSION_ID));
            }

            if (results.has(ABOUT_CONTENT)) {
                appLaunch.setAboutContent(results.getString(ABOUT_CONTENT));
            }

        }

        return appLaunch;
    }

    /**
     * Plain holder with one getter and setter per field; the sample UPC setter and getter pass the
     * array reference through as it is.
     */
    public class AppLaunch {
        private String mServer;
        private String mDisableCapture;
        private String mDisableCaptureMessage;
        private String[] mSampleUpcs;
        private String mAboutVersionId;
        private String mAboutContent;
        /**
         * mMessages and mLastMessageId are set only through their setters;
         * parseAppLaunchInfoResult never writes them.
         */
        private String[] mMessages;
        private String mLastMessageId;

        public String getServer() {
            return mServer;
        }

        public void setServer(String server) {
            mServer = server;
        }

        public String getDisableCapture() {
            return mDisableCapture;
        }

        public void setDisableCapture(String disableCapture) {
            mDisableCapture = disableCapture;
        }

        public String getDisableCaptureMessage() {
            return mDisableCaptureMessage;
        }

        public void setDisableCaptureMessage(String disableCaptureMessage) {
            mDisableCaptureMessage = disableCaptureMessage;
        }

        public String[] getSampleUpcs() {
            return mSampleUpcs;
        }

        public void setSampleUpcs(String[] sampleUpcs) {
            mSampleUpcs = sampleUpcs;
        }

        public String getAboutVersionId() {
            return mAboutVersionId;
        }

        public void setAboutVersionId(String aboutVersionId) {
            mAboutVersionId = aboutVersionId;
        }

        public String getAboutContent() {
            return mAboutContent;
        }

        public void setAboutContent(String aboutContent) {
            mAboutContent = aboutContent;
        }

        public String[] getMessages() {
            return mMessages;
        }

        public void setMessages(String[] messages) {
            mMessages = messages;
        }

        public String getLastMessageId() {
            return mLastMessageId;
        }

        public void setLastMessageId(String lastMessageId) {
            mLastMessageId = lastMessageId;
        }

    }

}
