package com.ebay.redlaser.product;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ebay.redlaser.R;
import com.ebay.redlaser.common.RedLaserApplication;
import com.ebay.redlaser.network.DiskCache;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;
import com.ebay.redlaser.utils.CacheUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

/**
 * 
 * Local Prices tab.
 *
 */
public class ProductDetailsLocalPricesFragment extends ProductDetailsBaseFragment {
	
	/**
	 * Stays null until onCreateOptionsMenu runs. The offers receiver checks for null, so a
	 * broadcast that arrives before the menu exists only updates the offers UI.
	 */
	MenuItem mMapMenuItem = null;
	
	// our message receiver to detect the offers completion event
	private BroadcastReceiver mOffersMessageReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		// Broadcasts can arrive after the fragment has left its activity. In that case nothing
    		// is touched.
    		if(getActivity() != null) {
    			RedLaserApplication app = (RedLaserApplication)getActivity().getApplication();
    			
    			// update the map menu item state. If the array is empty, disable
    			// the item so we don't head into the map activity with no results
    			// if a user taps the map.
    			if(mMapMenuItem != null && app.getOffers() != null) {
    				// An empty item list disables the map item, so the map screen is never opened
    				// with no pins to show.
    				if(app.getOffers().items.size() == 0) {
    					mMapMenuItem.setEnabled(false);
    				} else {
    					mMapMenuItem.setEnabled(true);
    				}
    			}
    			
    			// update the offers UI
    			updateOffersUI(app.getOffers(), getView(), false);
    		}
    	}
	};
	
	// our message receiver to detect when our views are created
	private BroadcastReceiver mOtherViewsCreatedMessageReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		if(getActivity() != null) {
    			/*
    			 * catch all for showing offers if there is cached content;
    			 * otherwise show the progress bar.
    			 */
	    		CacheUtils cache = new CacheUtils();
    	    	// The cache entry is looked up by barcode and dpi together.
    	    	String offerCacheFileName = cache.getOffersCacheFileName(mBarcode, dpi);
    	    	RedLaserApplication app = (RedLaserApplication)getActivity().getApplication();
    	    	DiskCache diskCache = new DiskCache(getActivity());
    	    	InputStream cachedData = diskCache.getFromDisk(offerCacheFileName);
    	    	if(cachedData != null) {
            		try {
            			OffersResultsParser parser = new OffersResultsParser();
            			Offers offersCache = parser.parseOffersResult(cachedData, getActivity());
            			if(getActivity() != null) {
            				// An empty subtitle is replaced with the localized "no results found"
            				// text.
            				if(offersCache.subtitle.equals("")) {
            					offersCache.subtitle = getActivity().getResources().getString(R.string.no_results_found);
            				}
            			}
            			updateOffersUI(app.getOffers(), getView(), false);
            		} catch (JSONException je) {
            			je.printStackTrace();
            		} catch (IOException e) {
            			e.printStackTrace();
            		}
    	    	} else {
    	    		// With no cached offers, the progress bar shows until the offers broadcast
    	    		// arrives.
    	    		getView().findViewById(R.id.offersProgressBar).setVisibility(View.VISIBLE);
    	    	}
    		}
    	}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		
        // These action strings must match the ones the senders broadcast exactly, or the receivers
        // never fire.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mOffersMessageReceiver, new IntentFilter("custom-event-name-prod-offers"));
	    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mOtherViewsCreatedMessageReceiver, new IntentFilter("custom-event-name-listener-registered"));	    
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
	    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mOffersMessageReceiver);
	    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mOtherViewsCreatedMessageReceiver);
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		/*
		 * Set all of the menu items. We remove then add so we can
		 * reorder them in the menu for the local prices tab.
		 */
		
		// make sure the activity is non-null
		if(getActivity() != null) {
			// delete all the existing menu items
			menu.removeItem(R.id.menu_addtolist);
			menu.removeItem(R.id.menu_share);
			menu.removeItem(R.id.menu_refresh);
			menu.removeItem(R.id.menu_settings);
			menu.removeItem(R.id.menu_create_qr);
			// The QR and rate items are removed and not added back, so they are absent on this
			// tab.
			menu.removeItem(R.id.menu_rate);
			
			RedLaserApplication app = (RedLaserApplication)getActivity().getApplication();
			
			// add menu items
			mMapMenuItem = menu.add(Menu.NONE, R.id.menu_map, 0, "Map");
			mMapMenuItem.setIcon(R.drawable.actionbar_menu_map);
			mMapMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			/*
			 * If there are no offers, disable the map menu item. The offers
			 * receiver re-enables it if/when the offers are loaded.
			 */
			if(app.getOffers() == null || app.getOffers().items.size() == 0) {
				// Starts disabled when offers are null or empty. The offers receiver flips it
				// later.
				mMapMenuItem.setEnabled(false);
			} else {
				mMapMenuItem.setEnabled(true);
			}
			
			// Every item uses order 0, so the menu keeps insertion order and Map stays first.
			menu.add(Menu.NONE, R.id.menu_addtolist, 0, R.string.add_to_list)
			.setIcon(R.drawable.bar_addtolist)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	
			menu.add(Menu.NONE, R.id.menu_share, 0, R.string.menu_share)
			.setIcon(R.drawable.bar_share)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			
			menu.add(Menu.NONE, R.id.menu_refresh, 0, R.string.menu_refresh)
			.setIcon(R.drawable.bar_refresh)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			
			menu.add(Menu.NONE, R.id.menu_settings, 0, R.string.menu_settings)
			.setIcon(android.R.drawable.ic_menu_preferences)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSuccess = true;
		
		switch (item.getItemId()) {
	        case R.id.menu_map:
	        {
	        	// track the map tap
	        	TrackingUtils trackingUtils = new TrackingUtils(getActivity());
	    		TrackingUtils.TrackingEvent trackingEvent = trackingUtils.new TrackingEvent();
	    		// This event type string marks map taps in tracking.
	    		trackingEvent.eventType = "ANDR.TAPPED_LOCAL_MAP";
	    		TrackingService.trackEvent(trackingEvent);
	    		
	    		// startup the map activity
	    		Intent startProductMapDetailsIntent = new Intent(getActivity(), ProductDetailsMapActivity.class);
	    		// No extras are needed because the map screen reads its offers from the
	    		// application object.
	    		startActivity(startProductMapDetailsIntent);
	    		
	    		isSuccess = true;
	    	}
	    		break;
	        default:
	            // Every id other than the map goes to the base fragment.
	            isSuccess = super.onOptionsItemSelected(item);
	    }
			
		return isSuccess;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.product_details_prices, container, false);
		
		return v;
	}
}
