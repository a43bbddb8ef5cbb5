package com.ebay.redlaser.history.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Helpers of the image cache, also used for the app's other cache files.
 */
public class Utils {

	/**
	 * The app's cache dir on the external storage, or the internal one when there is no external
	 * storage. The dir exists after the call.
	 */
	public static File getExternalCacheDir(Context context) {
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}
		dir.mkdirs();
		return dir;
	}

	/**
	 * Before Froyo, reusing a kept-alive HttpURLConnection could give corrupt responses.
	 */
	public static void disableConnectionReuseIfNecessary() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	/**
	 * @return the app's memory class: the heap it should stay within, in megabytes
	 */
	public static int getMemoryClass(Context context) {
		return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}
}
