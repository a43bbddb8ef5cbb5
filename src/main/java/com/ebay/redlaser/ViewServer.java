package com.ebay.redlaser;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.HashMap;

/**
 * Keeps the windows of the app's activities and which of them has the focus, for a view
 * hierarchy inspector. Serving them to a desktop tool is not part of the app.
 */
public class ViewServer {

	private static ViewServer sServer;

	/** Window decor views with their names */
	private final HashMap<View, String> mWindows = new HashMap<View, String>();
	private View mFocusedWindow;

	private ViewServer() {
	}

	public static synchronized ViewServer get(Context context) {
		if (sServer == null) {
			sServer = new ViewServer();
		}
		return sServer;
	}

	public synchronized void addWindow(Activity activity) {
		String name = activity.getTitle() + "/" + activity.getClass().getName() + "@" + Integer.toHexString(activity.hashCode());
		mWindows.put(activity.getWindow().getDecorView(), name);
	}

	public synchronized void removeWindow(Activity activity) {
		View window = activity.getWindow().getDecorView();
		mWindows.remove(window);
		if (window == mFocusedWindow) {
			mFocusedWindow = null;
		}
	}

	public synchronized void setFocusedWindow(Activity activity) {
		mFocusedWindow = activity.getWindow().getDecorView();
	}
}
