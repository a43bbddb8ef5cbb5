package com.ebay.redlaser.history.cache;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A folder of cached files, one per key. Callers write the file at createFilePath(key) themselves;
 * when the cache is opened, the least recently written files are deleted until the folder fits
 * in its size.
 */
public class DiskLruCache {
	private static final String TAG = "DiskLruCache";
	private static final String CACHE_FILENAME_PREFIX = "cache_";

	private final File mCacheDir;

	private DiskLruCache(File cacheDir) {
		mCacheDir = cacheDir;
	}

	/**
	 * @return the folder uniqueName in the app's cache dir
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		return new File(Utils.getExternalCacheDir(context), uniqueName);
	}

	/**
	 * Opens the cache in cacheDir, trimmed to maxByteSize.
	 *
	 * @return the cache, or null if the folder cannot be made or written
	 */
	public static DiskLruCache openCache(Context context, File cacheDir, long maxByteSize) {
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		if (!cacheDir.isDirectory() || !cacheDir.canWrite()) {
			Log.e(TAG, "cannot use cache dir " + cacheDir);
			return null;
		}
		trim(cacheDir, maxByteSize);
		return new DiskLruCache(cacheDir);
	}

	private static void trim(File cacheDir, long maxByteSize) {
		File[] files = cacheDir.listFiles();
		if (files == null) {
			return;
		}
		long size = 0;
		for (File f : files) {
			size += f.length();
		}
		// oldest first
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.valueOf(a.lastModified()).compareTo(b.lastModified());
			}
		});
		for (int i = 0; i < files.length && size > maxByteSize; i++) {
			size -= files[i].length();
			files[i].delete();
		}
	}

	/**
	 * @return the path of the file for key
	 */
	public String createFilePath(String key) {
		// The MD5 of the key keeps names short and free of characters a file name cannot hold.
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			return new File(mCacheDir, CACHE_FILENAME_PREFIX + String.format("%032x", new BigInteger(1, digest))).getAbsolutePath();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * True when the file for key has been written.
	 */
	public boolean containsKey(String key) {
		File file = new File(createFilePath(key));
		return file.exists() && file.length() > 0;
	}
}
