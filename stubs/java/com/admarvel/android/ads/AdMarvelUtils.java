/*
 * Stand-in for the AdMarvel ad SDK's AdMarvelUtils (the ad SDK cannot be had): only the type of
 * the ad networks that publisher ids are given for. The stand-in shows no ads and knows no
 * networks.
 */
package com.admarvel.android.ads;

public class AdMarvelUtils {

	/** The ad networks; the stand-in knows none. */
	public enum SDKAdNetwork {
	}
}
