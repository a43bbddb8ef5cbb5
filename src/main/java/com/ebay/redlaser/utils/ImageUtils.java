/*
 * Picks a placeholder drawable for a QR-code type string and starts image loads through an
 * ImageWorker, which gets that drawable id along with the URL.
 */
package com.ebay.redlaser.utils;

import android.content.Context;
import android.widget.ImageView;

import com.ebay.redlaser.R;
import com.ebay.redlaser.history.cache.ImageWorker;

public class ImageUtils {

    /**
     * Compares the data with each type string resource in turn, and the first match wins. Null or
     * unmatched data returns 0. Several types share an icon, for example email and sms both give
     * the sms drawable, and location, book, product and link all give url. setImage passes an
     * image URL here, so a URL equal to none of the type strings yields 0.
     */
    public static int getQRResource(Context context, String data) {
        int drawableResId = 0;
        if (data != null) {
	    	if (data.equals(context.getResources().getString(R.string.qr_code_contact))) {
	    		drawableResId = R.drawable.contact;
	    	}else if (data.equals(context.getResources().getString(R.string.qr_code_event))) {
	    		drawableResId = R.drawable.event;
	    	}else if (data.equals(context.getResources().getString(R.string.qr_code_email))) {
	    		drawableResId = R.drawable.sms;
	    	}else if (data.equals(context.getResources().getString(R.string.qr_code_location))) {
	    		drawableResId = R.drawable.url;
	    	}else if (data.equals(context.getResources().getString(R.string.qr_code_book))) {
	    		drawableResId = R.drawable.url;
	    	}else if (data.equals(context.getResources().getString(R.string.qr_code_product))) {
	    		drawableResId = R.drawable.url;
	    	}else if (data.equals(context.getResources().getString(R.string.qr_code_sms))) {
	    		drawableResId = R.drawable.sms;
	    	}else if (data.equals(context.getResources().getString(R.string.qr_code_phone))) {
	    		drawableResId = R.drawable.contact;
	    	}else if (data.equals(context.getResources().getString(R.string.qr_code_link))) {
	    		drawableResId = R.drawable.url;
	    	}else if (data.equals(context.getResources().getString(R.string.qr_code_text))) {
	    		drawableResId = R.drawable.text;
	    	}
        }
    	return drawableResId;
	}


	/**
	 * Sets an image in the imageview using an ImageWorker.
	 * 
	 * @param imageWorker
	 * @param context
	 * @param imageUrl
	 * @param imageView
	 */
	public static void setImage(ImageWorker imageWorker, Context context, String imageUrl, ImageView imageView) {
		// A load starts only when the worker, URL and view are all present. If the worker is null
		// but the URL is not, nothing changes.
		if (imageWorker != null && imageUrl != null && imageView != null) {
			imageWorker.loadImage(imageUrl, imageView, getQRResource(context, imageUrl));
		}
    	else if (imageUrl == null) {// show default resource when image url is null
    		// Reached only when the URL is null. This path needs a non-null imageView, since it
    		// sets the no_image drawable on it.
    		imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.no_image));
		}
    }
}
