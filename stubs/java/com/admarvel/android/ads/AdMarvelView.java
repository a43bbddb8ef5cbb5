/*
 * Stand-in for the AdMarvel ad SDK's AdMarvelView (the ad SDK cannot be had): an ad view that
 * shows no ad. It stays hidden (GONE) and its calls do nothing.
 */
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.Map;

public class AdMarvelView extends View {

	public AdMarvelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(GONE);
	}

	public static void initialize(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds) {
	}

	public static void resume(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds,
			AdMarvelView adMarvelView) {
	}

	public static void pause(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds,
			AdMarvelView adMarvelView) {
	}

	public static void uninitialize(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds) {
	}

	public void adMarvelViewDisplayed() {
	}

	/**
	 * Asks for no ad: the view stays empty.
	 */
	public void requestNewAd(Map<String, Object> targetParams, String partnerId, String siteId) {
	}
}
