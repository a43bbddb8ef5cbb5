package com.ebay.redlaser.tasks;

import android.app.Activity;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Shortens a long URL with the bit.ly shortener. The result is the short URL as a String; when
 * the shortener gives none, the long URL is returned so that it can be shared as it is.
 */
public class BitlyTask extends AbstractNetworkAsyncTask {

	/** Shortener endpoint; with format=txt it answers with the short URL alone */
	private static final String BITLY_SHORTEN_URL = "https://api-ssl.bitly.com/v3/shorten?format=txt&longUrl=";

	/**
	 * Parameters of a shortening call. The shortener is none of the app's services, so the user's
	 * location is not sent to it.
	 */
	public class BitlyTaskParameters extends NetworkTaskParameters {
		/** The URL to shorten */
		public String longUrl;

		public BitlyTaskParameters() {
			usesLocation = false;
		}
	}

	public BitlyTask(Activity activity) {
		super(activity);
	}

	/**
	 * Returns the shortener request for longUrl, or null if it cannot be built.
	 */
	public URL buildBitlyUrl(String longUrl) {
		try {
			return new URL(BITLY_SHORTEN_URL + URLEncoder.encode(longUrl, "UTF-8"));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected Object doInBackground(NetworkTaskParameters... params) {
		Object shortUrl = super.doInBackground(params);
		if (shortUrl == null) {
			shortUrl = ((BitlyTaskParameters) params[0]).longUrl;
		}
		return shortUrl;
	}

	@Override
	protected Object parseResponse(Object response) {
		String shortUrl = ((String) response).trim();
		return shortUrl.length() > 0 ? shortUrl : null;
	}
}
