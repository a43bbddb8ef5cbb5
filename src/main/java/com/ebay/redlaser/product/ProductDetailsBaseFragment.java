/*
 * Reads the scanned barcode from the hosting activity's intent and fills an offers list once
 * offers arrive. updateOffersUI hides the spinner and wraps the offers in an
 * OffersSeparatedListAdapter. It sets an empty view, whose wording for local results depends on
 * the location providers, and attaches a footer and the adapter only when there are items. A
 * tapped row either opens its URL in PriceDetailsActivity or the browser, or builds an
 * AddToCartResponse and opens IACStoreDetailsActivity. Add-to-cart taps are always tracked; link
 * taps are tracked only from the first two tabs.
 */
package com.ebay.redlaser.product;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ebay.redlaser.R;
import com.ebay.redlaser.common.DensityMetricAccessor;
import com.ebay.redlaser.product.mocha.AddToCartResponse;
import com.ebay.redlaser.product.mocha.IAC;
import com.ebay.redlaser.product.mocha.IACStoreDetailsActivity;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;
import com.ebay.redlasersdk.BarcodeResult;
import com.ebay.redlasersdk.RedLaserExtras;

public class ProductDetailsBaseFragment extends SherlockFragment {

	private static final String TAG = ProductDetailsBaseFragment.class.getSimpleName();
	
	/**
	 * Filled from the "barcode" extra by reloadData; it is sent with tracking events and
	 * add-to-cart data.
	 */
	String mBarcode;
	int mBarcodeType;
	/**
	 * Set in reloadData by BarcodeResult.getBarcodeType from the numeric mBarcodeType.
	 */
	String bType; //The display barcode type
	String mProductTitle;
	boolean isNew;
	boolean doUpdateDate;
	
	String udid;
	
	private View mAdFooter;
	private View mActionBarFooter;
	
	private OffersSeparatedListAdapter mOffersAdapter;

	private ListView mList;

	int dpi; // Density in pixels per inch

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs before the fragment's view exists, so the barcode fields are filled before
		// updateOffersUI can be called.
		reloadData();
	}

	private void reloadData() {

		// Restore data from the intent extras
		mBarcode = getActivity().getIntent().getExtras().getString("barcode");
		// Requires intent extras; a missing int or boolean extra reads as 0 or false.
		mBarcodeType = getActivity().getIntent().getExtras().getInt("barcode_type");
		isNew = getActivity().getIntent().getExtras().getBoolean("new");
		doUpdateDate = getActivity().getIntent().getExtras().getBoolean("do_update_date");
		
		
		// A BarcodeResult is built only to turn the numeric type into its display name through
		// getBarcodeType.
		BarcodeResult br = new BarcodeResult();
		br.barcodeString = mBarcode;
		br.barcodeType = mBarcodeType;
		this.bType = br.getBarcodeType();			
		
		// The title starts out as the barcode string itself.
		this.mProductTitle = mBarcode;

		dpi = DensityMetricAccessor.getInstance().getDensityDpi(getActivity());
		
		udid = RedLaserExtras.getDeviceID(getActivity().getContentResolver());
		
	}

	public void updateOffersUI(final Offers offers, final View v, final boolean online) {	
		// If either the view or the offers are null, nothing happens and the spinner stays
		// visible.
		if (v != null && offers != null) {			
			v.findViewById(R.id.offersProgressBar).setVisibility(View.GONE); // first of all, hide spinner
			final ListView list = (ListView) v.findViewById(android.R.id.list);
			// Title and image URL are copied into finals so the click listener can pass them on in
			// the add-to-cart response.
			final String title = offers.title;
			final String imgUrl = offers.imageUrl;
			mOffersAdapter = new OffersSeparatedListAdapter(getActivity(), offers, online);
			AdapterView.OnItemClickListener tabListItemClickListener = new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					try {
						// The cast relies on only OffersPrice rows being clickable: the adapter
						// disables headers and the footer is added unselectable. Any exception in
						// this handler is caught and logged below.
						final OffersPrice price = (OffersPrice) list
								.getAdapter().getItem(position);
						final int iac = price.iac;
						// The IAC.NONE index marks a plain link offer; any other IAC value takes
						// the add-to-cart path.
						if (iac == IAC.NONE.index()) {
							final String url = price.detailUrl;							
							Log.d(TAG, "Clicked on a url. Takeover: "+price.takeover);
							Log.d(TAG, "  Takeover loading text: "+price.takeoverLoadingText);
							// data: URLs and takeovers open in the in-app web view,
							// everything else in the browser.
							if (url.startsWith("data:")
									|| price.takeover == true) {
								// Takeover offers and data: URLs open in PriceDetailsActivity,
								// which shows the takeover page with its loading text or a plain
								// JavaScript-enabled page. Other URLs go to a browsable activity.
								Intent i = new Intent(
										ProductDetailsBaseFragment.this
												.getActivity(),
										PriceDetailsActivity.class);
								i.putExtra(
										PriceDetailsActivity.INTENT_EXTRA_URL,
										url);
								i.putExtra(
										PriceDetailsActivity.INTENT_EXTRA_TAKEOVER,
										price.takeover);
								i.putExtra(
										PriceDetailsActivity.INTENT_EXTRA_TAKEOVER_TEXT,
										price.takeoverLoadingText);
								startActivity(i);
							} else {
								Intent browserIntent = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse(url));
								browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
								startActivity(browserIntent);
							}
							// Requires the host to be a ProductDetailsActivity. Tab 0 is tracked
							// as online and tab 1 as local; any other tab sends no event.
							int tabShown = ((ProductDetailsActivity)ProductDetailsBaseFragment.this.getActivity()).getCurrentTab();
							if (tabShown == 0 || tabShown == 1) {
								TrackingUtils.TrackingEvent event = new TrackingUtils(ProductDetailsBaseFragment.this.getActivity()).new TrackingEvent();
								if (tabShown == 0) {
									event.eventType = "ANDR.TAPPED_ONLINE_RESULT";
								} else if (tabShown == 1) {
									event.eventType = "ANDR.TAPPED_LOCAL_RESULT";
								}
								event.addEventData("tracking_id", ((ProductDetailsActivity)ProductDetailsBaseFragment.this.getActivity()).getTrackingId());
								event.addEventData("sec_name", price.sectionHeader);
								event.addEventData("merch_name", price.name);
								event.addEventData("pos_all", String.valueOf(price.overallPosition));
								event.addEventData("pos_section", String.valueOf(price.sectionPosition));
								event.addEventData("barcode", mBarcode);
								TrackingService.trackEvent(event);
							}
						} else { // Add to cart item.
							// The online flag, not the current tab, chooses the event type for
							// add-to-cart taps.
							TrackingUtils.TrackingEvent event = new TrackingUtils(ProductDetailsBaseFragment.this.getActivity()).new TrackingEvent();
							if (online) {
								event.eventType = "ANDR.TAPPED_ONLINE_RESULT_IAC";
							} else {
								event.eventType = "ANDR.TAPPED_LOCAL_RESULT_MILO_LOCAL_IAC";
							}
							event.addEventData("tracking_id", ((ProductDetailsActivity)ProductDetailsBaseFragment.this.getActivity()).getTrackingId());
							event.addEventData("barcode", mBarcode);
							event.addEventData("sec_name", price.sectionHeader);
							event.addEventData("merch_name", price.name);
							event.addEventData("pos_all", String.valueOf(price.overallPosition));
							event.addEventData("pos_section", String.valueOf(price.sectionPosition));
							TrackingService.trackEvent(event);

							// Offer and store fields are packed into the response that
							// IACStoreDetailsActivity receives. The store distance is taken from
							// itemDetail, the same text shown as the row's subtitle.
							AddToCartResponse response = new AddToCartResponse();
							response.setBarcode(mBarcode);
							response.setOnline(String.valueOf(online));
							response.setProductTitle(title);
							response.setProductImageUrl(imgUrl);
							response.setPrice(price.priceDisplay);
							response.setIAC(price.iac);
							response.setMerchantId(price.merchantId);
							response.setStoreName(price.name);
							response.setStoreAddress(price.locationAddress);
							response.setStoreCity(price.locationCity);
							response.setStoreState(price.locationState);
							response.setStorePostal(price.locationPostal);
							response
									.setStoreDistance(price.itemDetail);
							response.setStorePhone(price.locationPhone);
							response.setStoreProductUrl(price.merchantUrl);
							response.setStoreLocationLatLon(price.locationLatlon);
							
							Intent i = new Intent(
									ProductDetailsBaseFragment.this
											.getActivity(),
									IACStoreDetailsActivity.class);
							i.putExtra("online", online);
							// The internal store ID travels as its own extra, beside the response.
							i.putExtra("milo_store_id", price.locationInternalStoreID);
							i.putExtra("addtocart_response", response);
							
							startActivity(i);
						}
					} catch (Exception e) {
						Log.e(TAG, "Could not open the tapped offer", e);
					}
				}
			};			
			
			// Set up custom empty view
			View emptyView = v.findViewById(R.id.offers_empty_view);
			((TextView) emptyView.findViewById(R.id.emptyOffersInfoTitle)).setText(R.string.emptyOffersInfoTitle);
			TextView emptyOffersDesc = ((TextView) emptyView.findViewById(R.id.emptyOffersInfoDesc));
			// Only the local list checks location providers. When both network and GPS are off,
			// the empty text explains that location is turned off.
			if (!online) {

				// If no location providers are on, make the prompt a bit more explicit (with instructions)
				LocationManager locManager = ((LocationManager)this.getActivity().getSystemService(Context.LOCATION_SERVICE));
				if (!locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					emptyOffersDesc.setText(R.string.emptyOffersInfoDescLocationOff);
				} else {
					emptyOffersDesc.setText(R.string.emptyOffersInfoDesc);
				}

			}
			// Starts hidden. Once it is set as the empty view, the list shows it whenever the
			// adapter is null, which happens below when there are no offers.
			emptyView.setVisibility(View.GONE);
			list.setEmptyView(emptyView);

			// Add the footer and the adapter only when there are offers.
			if (mOffersAdapter.getCount() > 0) {
			
				// A footer is added only when the list has none yet, or only the ad footer when
				// one is set, so repeated calls do not stack footers. It is added before
				// setAdapter because older Android versions reject addFooterView after an adapter
				// is attached.
				if ((mAdFooter == null && list.getFooterViewsCount() == 0)
						|| (mAdFooter != null && list.getFooterViewsCount() == 1)) {
	
					View footer = getLayoutInflater(null)
							.inflate(R.layout.product_details_footer, null);
					// Passing false makes the footer unselectable, so taps on it never reach the
					// click listener.
					list.addFooterView(footer, null, false);
				}
				list.setAdapter(mOffersAdapter);
				list.setOnItemClickListener(tabListItemClickListener);
			} else {
				// A null adapter clears any earlier offers and lets the list show the empty view.
				list.setAdapter(null);
			}
			
		
			//It's ok to show the relative layout now that it's loaded. 
			v.findViewById(R.id.productPricesRelativeLayout).setVisibility(View.VISIBLE);
		}
	}	
}
