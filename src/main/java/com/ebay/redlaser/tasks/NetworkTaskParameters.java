package com.ebay.redlaser.tasks;

import com.ebay.redlaser.network.SerializedNVP;

import java.net.URL;
import java.util.List;

/**
 * What an AbstractNetworkAsyncTask is to call and how. Subclasses add the fields their task
 * needs; the task keeps the very object it was executed with in mParameters.
 */
public class NetworkTaskParameters {

	/** The request; the executor may append the location to it */
	public URL url;

	/** Set on calls to the app's own services */
	public boolean isRLService;

	/** The executor waits for a fresh location before running the call */
	public boolean needsLocation = false;

	/** The executor appends the location to the GET url when it has one */
	public boolean usesLocation = true;

	/** POST httpPostParams instead of a GET; the response is then the HttpResponse */
	public boolean doHttpPost;
	public List<SerializedNVP> httpPostParams;

	/** Without a network, show the no-internet dialog (finishing the activity on dismiss if asked) */
	public boolean doShowNetworkError;
	public boolean doFinishOnDismissError;

	/** Hand parseResponse the InputStream instead of the body as a String */
	public boolean doReturnStreamFromNetwork;

	/** Also keep the response under this name (relative path) in the external cache dir */
	public String cacheFileName;
}
