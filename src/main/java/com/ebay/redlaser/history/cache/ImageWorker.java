package com.ebay.redlaser.history.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Loads images into ImageViews off the UI thread. Subclasses make the bitmap in processBitmap;
 * made bitmaps are kept in the ImageCache. A view that is given another image before its load
 * has finished drops the old load.
 */
public abstract class ImageWorker {
	private static final int FADE_IN_TIME = 200;

	protected Context mContext;
	private ImageCache mImageCache;
	private Bitmap mLoadingBitmap;
	private boolean mFadeInBitmap = true;

	/** The load running for each view; only used on the UI thread */
	private final WeakHashMap<ImageView, BitmapWorkerTask> mTasks = new WeakHashMap<ImageView, BitmapWorkerTask>();

	protected ImageWorker(Context context) {
		// The worker is shared by the whole app, so it must not hold on to an activity.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * Loads the image at the URL data into imageView, showing the loading image meanwhile. A
	 * resId other than 0 is loaded instead of the URL.
	 */
	public void loadImage(String data, ImageView imageView, int resId) {
		loadImage(resId != 0 ? Integer.valueOf(resId) : data, imageView);
	}

	private void loadImage(Object data, ImageView imageView) {
		BitmapWorkerTask oldTask = mTasks.get(imageView);
		if (oldTask != null) {
			if (oldTask.mData.equals(data)) {
				// already loading this image
				return;
			}
			oldTask.cancel(true);
			mTasks.remove(imageView);
		}

		Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromMemCache(String.valueOf(data)) : null;
		if (data == null) {
			imageView.setImageBitmap(mLoadingBitmap);
		} else if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageBitmap(mLoadingBitmap);
			BitmapWorkerTask task = new BitmapWorkerTask(imageView, data);
			mTasks.put(imageView, task);
			task.execute();
		}
	}

	/**
	 * The image shown while an image loads, and kept if it cannot be loaded.
	 */
	public void setLoadingImage(int resId) {
		mLoadingBitmap = BitmapFactory.decodeResource(getResources(), resId);
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	public void setImageCache(ImageCache cacheCallback) {
		mImageCache = cacheCallback;
	}

	public Resources getResources() {
		return mContext.getResources();
	}

	/**
	 * Makes the bitmap for data; runs on a background thread.
	 *
	 * @return the bitmap, or null if there is none
	 */
	protected abstract Bitmap processBitmap(Object data);

	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		if (mFadeInBitmap) {
			TransitionDrawable td = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(getResources(), bitmap) });
			imageView.setImageDrawable(td);
			td.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
		private final WeakReference<ImageView> mImageViewReference;
		private final Object mData;

		BitmapWorkerTask(ImageView imageView, Object data) {
			mImageViewReference = new WeakReference<ImageView>(imageView);
			mData = data;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = processBitmap(mData);
			if (bitmap != null && mImageCache != null) {
				mImageCache.addBitmapToCache(String.valueOf(mData), bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = mImageViewReference.get();
			if (imageView != null && mTasks.get(imageView) == this) {
				mTasks.remove(imageView);
				if (bitmap != null) {
					setImageBitmap(imageView, bitmap);
				}
			}
		}
	}
}
