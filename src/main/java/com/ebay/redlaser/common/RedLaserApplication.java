package com.ebay.redlaser.common;

import android.app.Application;
import android.content.Context;

import com.ebay.redlaser.deals.LocationObject;
import com.ebay.redlaser.history.cache.ImageWorker;
import com.ebay.redlaser.product.Offers;

/**
 * RedLaser-specific app Application class for app-wide globals and state.
 */
public class RedLaserApplication extends Application {

	/** Whether product details are being loaded from a scan */
	private boolean isLoadProdDetailsFromScan = false;

	/** Shared image worker */
	private static ImageWorker imageWorker = null;

	/** Holds the offers */
	private Offers mOffers = new Offers(this);

	/** Global context for use anywhere in the application */
	private static Context mContext;

	@Override
	public void onCreate() {
		super.onCreate();
		// Kept in a static field so getContext works from code holding no Context; it returns null
		// until this line has run.
		mContext = this;
	}

	/** Hold global access to the global context */
	public static Context getContext() {
		return mContext;
	}

	/**
	 * mOffers is built in a field initializer with this as its argument, which happens before
	 * onCreate, so the Application is not yet fully set up at that point.
	 */
	public Offers getOffers() {
		return mOffers;
	}

	public void setOffers(Offers offers) {
		this.mOffers = offers;
	}

	public boolean getIsLoadProdDetailsFromScan() {
		return isLoadProdDetailsFromScan;
	}

	public void setIsLoadProdDetailsFromScan(boolean isLoadProdDetailsFromScan) {
		this.isLoadProdDetailsFromScan = isLoadProdDetailsFromScan;
	}

	public ImageWorker getImageWorker() {
		return imageWorker;
	}

	/**
	 * The worker is static, so setting it through any instance replaces the one every caller sees.
	 */
	public void setImageWorker(ImageWorker _imageWorker) {
		imageWorker = _imageWorker;
	}

	/** Holds the in-store location */
	private static LocationObject mInStoreLocation;

	public static LocationObject getInStoreLocation() {
		return mInStoreLocation;
	}

	public static void setInStoreLocation(LocationObject mInStoreLocation) {
		RedLaserApplication.mInStoreLocation = mInStoreLocation;
	}
}
