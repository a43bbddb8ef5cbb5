package com.ebay.redlaser.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ebay.redlaser.network.DiskCache;
import com.ebay.redlaser.utils.DialogUtils;
import com.ebay.redlaser.utils.NetworkUtils;
import com.ebay.redlaser.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.text.ParseException;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;

/**
 * Base of every network call. doInBackground keeps the parameters it was executed with in
 * mParameters, makes the call and hands the response to parseResponse, whose result reaches
 * onPostExecute; a failed call or parse gives null.
 */
public abstract class AbstractNetworkAsyncTask extends AsyncTask<NetworkTaskParameters, Object, Object> {

	private static final String TAG = "AbstractNetworkAsyncTask";

	public interface OnExecuteListener {
		public void onExecute(AbstractNetworkAsyncTask task);
	}

	public interface OnFinishListener {
		public void onFinish(AbstractNetworkAsyncTask task, Object result);
	}

	public interface OnCancelListener {
		public void onCancel(AbstractNetworkAsyncTask task);
	}

	protected NetworkTaskParameters mParameters;
	protected Context mContext;
	/** The calling activity, or null when the task was made with another Context */
	protected Activity mActivity;

	private OnNetworkStatusListener mNetworkStatusListener;
	private OnExecuteListener mOnExecuteListener;
	private OnFinishListener mOnFinishListener;
	private OnCancelListener mOnCancelListener;

	/** Cached downloads report their progress through publishProgress, in percent */
	private OnProgressUpdateListener mProgressListener = new OnProgressUpdateListener() {
		@Override
		public void onProgressUpdate(int percent) {
			publishProgress(percent);
		}
	};

	public AbstractNetworkAsyncTask(Context context) {
		mContext = context;
		if (context instanceof Activity) {
			mActivity = (Activity) context;
		}
	}

	public AbstractNetworkAsyncTask(Activity activity, OnNetworkStatusListener networkStatusListener) {
		this(activity);
		mNetworkStatusListener = networkStatusListener;
	}

	/**
	 * Turns the response of makeNetworkCall into the task's result.
	 */
	protected abstract Object parseResponse(Object response) throws ParseException, JSONException, IOException;

	@Override
	protected void onPreExecute() {
		if (mOnExecuteListener != null) {
			mOnExecuteListener.onExecute(this);
		}
	}

	@Override
	protected Object doInBackground(NetworkTaskParameters... params) {
		mParameters = params[0];
		try {
			Object response = makeNetworkCall();
			if (response != null) {
				return parseResponse(response);
			}
		} catch (IOException e) {
			Log.e(TAG, "call failed: " + mParameters.url + " - " + e);
		} catch (ParseException e) {
			Log.e(TAG, "parse failed: " + mParameters.url, e);
		} catch (android.net.ParseException e) {
			Log.e(TAG, "parse failed: " + mParameters.url, e);
		} catch (JSONException e) {
			Log.e(TAG, "parse failed: " + mParameters.url, e);
		}
		return null;
	}

	/**
	 * Makes the call of mParameters. A POST gives the org.apache.http.HttpResponse; a GET gives
	 * the body as a String, or the InputStream when doReturnStreamFromNetwork is set. With a
	 * cacheFileName the body is saved under that name in the external cache dir first.
	 *
	 * @throws IOException also when there is no network; the no-internet dialog is then shown
	 *             if the parameters ask for it
	 */
	protected Object makeNetworkCall() throws MalformedURLException, IOException {
		if (!NetworkUtils.isNetworkAvailable(mContext)) {
			if (mParameters.doShowNetworkError && mActivity != null) {
				DialogUtils.showNoInternetErrorDialog(mActivity, mParameters.doFinishOnDismissError, mNetworkStatusListener);
			}
			throw new IOException("network is not available");
		}

		if (mParameters.doHttpPost) {
			HttpPost post = new HttpPost(mParameters.url.toExternalForm());
			if (mParameters.httpPostParams != null) {
				post.setEntity(new UrlEncodedFormEntity(mParameters.httpPostParams, HTTP.UTF_8));
			}
			return Util.getSecureHttpClient().execute(post);
		}

		InputStream in;
		if (mParameters.cacheFileName != null) {
			in = new DiskCache(mContext).loadUrl(mParameters.url.toExternalForm(), mParameters.cacheFileName, mProgressListener);
		} else {
			HttpURLConnection urlConnection = (HttpURLConnection) mParameters.url.openConnection();
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(20000);
			in = urlConnection.getInputStream();
		}

		if (in == null || mParameters.doReturnStreamFromNetwork) {
			return in;
		}
		try {
			return new DiskCache(mContext).streamToString(in);
		} finally {
			in.close();
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (mOnFinishListener != null) {
			mOnFinishListener.onFinish(this, result);
		}
	}

	@Override
	protected void onCancelled() {
		if (mOnCancelListener != null) {
			mOnCancelListener.onCancel(this);
		}
	}

	/**
	 * True once execute has been called; a task runs only once.
	 */
	public boolean isExecuted() {
		return getStatus() != AsyncTask.Status.PENDING;
	}

	public void setOnExecuteListener(OnExecuteListener listener) {
		mOnExecuteListener = listener;
	}

	public void setOnFinishListener(OnFinishListener listener) {
		mOnFinishListener = listener;
	}

	public void setOnCancelListener(OnCancelListener listener) {
		mOnCancelListener = listener;
	}
}
