/*
 * Holds one product's header text and a mixed list of offer rows, and derives a lowest-price
 * subtitle from them. The items list interleaves OffersCategory headers with the OffersPrice rows
 * that follow each header. setLowPrices walks that list in order and uses each header to decide
 * whether later prices count as local or online. Only the five text fields cross a Parcel, written
 * and read in the same order, so a recreated instance has no context, items or product
 * sub-objects.
 */
package com.ebay.redlaser.product;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.ebay.redlaser.R;

import java.util.ArrayList;
import java.util.Iterator;

public class Offers implements Parcelable {
	private static final double SENTINEL_MAXPRICE = Double.MAX_VALUE; // used to
																		// determine
																		// whether
																		// a
																		// price
																		// has
																		// been
																		// set
	public static final String TAG = Offers.class.getSimpleName();
	public String title;
	public String subtitle;
	public String description;
	public String imageUrl;
	public String takePhoto;
	private Context context;
	public OffersPrice takeoverPrice;

	public Fooducate mFooducate;
	public DailyBurn mDailyBurn;
	public Details mDetails;
	public GoodGuide mGoodGuide;
	public FoodEssentials mFoodEssentials;
	
	public ArrayList<Object> items = new ArrayList<Object>();

	public Offers(Context ctx) {
		context = ctx;
	}

	public Offers(Context ctx, String title, String subtitle, String photo) {
		this.title = title;
		// An empty subtitle becomes the no-results text; a null subtitle throws
		// NullPointerException here.
		this.subtitle = subtitle.equals("") ? ctx.getString(R.string.no_results_found) : subtitle;
		this.imageUrl = photo;
		this.context = ctx;
	}

	private Offers(Parcel in) {
		this.title = in.readString();
		this.subtitle = in.readString();
		this.description = in.readString();
		this.imageUrl = in.readString();
		this.takePhoto = in.readString();
	}

	public String setLowPrices(boolean isLandscape) {
		Object obj;
		OffersPrice result;
		double currprice;
		double lowOnlinePrice = SENTINEL_MAXPRICE;
		double lowLocalPrice = SENTINEL_MAXPRICE;
		String lowOnlinePriceDisplay = "";
		String lowLocalPriceDisplay = "";
		boolean mBoolAmex = false;
		String purchaseWithPoints = "";
		// Starts false, so prices listed before any header count as online.
		boolean local = false;

		Iterator<Object> i = this.items.iterator();
		while (i.hasNext()) {
			obj = i.next();
			try {
				// Any item that is neither an OffersPrice nor an OffersCategory throws
				// ClassCastException from the header cast in the catch block.
				result = (OffersPrice) obj;
				// Reset for each row, so a price that fails to parse, including a null one, stays
				// at the sentinel and lowers neither minimum.
				currprice = SENTINEL_MAXPRICE;
				try {
					currprice = Double.parseDouble(result.price);
				} catch (Exception e) {
				}

				if (local) {
					// Local prices must be above zero. Online prices need not be, but a zero
					// online minimum is rejected later at the subtitle step.
					if ((currprice < lowLocalPrice) && (currprice > 0)) {
						lowLocalPrice = currprice;
						lowLocalPriceDisplay = result.priceDisplay;
					}
				} else {
					if (currprice < lowOnlinePrice) {
						lowOnlinePrice = currprice;
						lowOnlinePriceDisplay = result.priceDisplay;
					}
				}

				// Points rows also take part in the minimum checks above. Here only the whole part
				// is kept, so price "1500.75" gives "1500".
				if ("_AX".equals(result.currency)) {
					mBoolAmex = true;
					if (result.price.contains(".")) {
						purchaseWithPoints = result.price.substring(0,
								result.price.indexOf("."));
					}
				}
			} catch (ClassCastException e) {
				// category headers mark whether the following prices are local
				if (((OffersCategory) obj).type == OffersCategory.TYPE_LOCAL) {
					local = true;
				} else {
					local = false;
				}
			}
		}

		// Example: online rows 12.99 and 9.50, then a local header, then local rows 0 and 11.00,
		// give online 9.50 and local 11.00, so both appear.
		if ((lowOnlinePrice != SENTINEL_MAXPRICE) && (lowOnlinePrice != 0)) {
			if (lowLocalPrice == SENTINEL_MAXPRICE) {
				// Have Online but No Local prices
				subtitle = context.getString(R.string.online_prices_from) +" " + lowOnlinePriceDisplay;
			} else {
				// Have Online and Local prices
				if (isLandscape) {
					// Both orientations build the same text, so isLandscape does not change the
					// result.
					subtitle = context.getString(R.string.online_prices_from) + " " + lowOnlinePriceDisplay + " / " + context.getString(R.string.local_prices_from) + " " + lowLocalPriceDisplay;
				} else {
					subtitle = context.getString(R.string.online_prices_from) + " " + lowOnlinePriceDisplay + " / " + context.getString(R.string.local_prices_from) + " " + lowLocalPriceDisplay;
				}
			}
		} else if (lowLocalPrice != SENTINEL_MAXPRICE) {
			// Have Local but No Online prices
			subtitle = context.getString(R.string.local_prices_from) + " " + lowLocalPriceDisplay;
		} else if (mBoolAmex) {
			// Have AmEx but No Online prices
			SharedPreferences prefs = context.getSharedPreferences("redlaser_prefs", 0);
			// The points value replaces the subtitle only when this stored flag is 1. Otherwise,
			// as when no branch matches, the existing subtitle is returned unchanged.
			int amex = prefs.getInt("pref_amex", 0);
			if ((amex == 1)) {
				subtitle = purchaseWithPoints;
			}
		}
		
		return subtitle;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(subtitle);
		out.writeString(description);
		out.writeString(imageUrl);
		out.writeString(takePhoto);
	}

	public static final Parcelable.Creator<Offers> CREATOR = new Parcelable.Creator<Offers>() {
		public Offers createFromParcel(Parcel in) {
			return new Offers(in);
		}

		public Offers[] newArray(int size) {
			return new Offers[size];
		}
	};

}
