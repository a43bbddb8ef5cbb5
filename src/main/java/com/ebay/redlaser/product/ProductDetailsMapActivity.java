/*
 * Shows a full-screen map with one marker per priced offer held by the application object, and
 * recenters it on the user's location. onCreate builds the markers once from the offers returned
 * by getOffers() and asks LocationUtils for the last location tagged TAG_SET_CURRENT_LOCATION. The
 * reply arrives later through onLastLocationReceived, which turns on the my-location layer and
 * moves the camera. onStart binds three services and onStop unbinds the same three, so the calls
 * stay paired across each start/stop cycle. mapView is shared by the marker loop, the center
 * button and the location callback.
 */
package com.ebay.redlaser.product;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ebay.redlaser.R;
import com.ebay.redlaser.ViewServer;
import com.ebay.redlaser.common.RedLaserApplication;
import com.ebay.redlaser.location.ILocationConnectionListener;
import com.ebay.redlaser.location.LocationUtils;
import com.ebay.redlaser.notification.RLNotificationService;
import com.ebay.redlaser.tracking.TrackingService;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * 
 * Activity that presents a full screen Google map
 * that shows pins and information corresponding to the
 * provided results.
 *
 */
public class ProductDetailsMapActivity extends SherlockFragmentActivity implements ILocationConnectionListener {

	private static final String TAG = "ProductDetailsMapActivity";
	
	/**
	 * No-op connection: nothing is read from the binder, and the binding made in onStart with
	 * BIND_AUTO_CREATE keeps the location service created while bound.
	 */
	protected ServiceConnection mLocationConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// do nothing
		}
	};

	/**
	 * Same no-op pattern as mLocationConnection, for the tracking service.
	 */
	protected ServiceConnection mTrackingConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// do nothing
		}
	};

	protected ServiceConnection mNotificationsConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// do nothing
		}
	};
	
	// maps objects
	private SupportMapFragment mMapFragment;
	/**
	 * Set from the map fragment in onCreate; the center button, the marker loop and
	 * setCurrentLocationPin all use this field.
	 */
	private GoogleMap mapView;
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Pairs with the requestLastLocation call in onCreate; this activity is passed both as the
    	// context and as the listener.
    	LocationUtils.stopListeningForConnection(this, this);
    }
	
    /*
     * (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockFragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstance) {
    	super.onCreate(savedInstance);
    	
    	setContentView(R.layout.product_details_map);
    	
    	getSupportActionBar().hide(); // no action bar at this point for now
    	
    	// close button
    	ImageView closeBtn = (ImageView)findViewById(R.id.closeMapImageView);
    	closeBtn.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			finish();
    		}  
        });
    	
    	mMapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.mapview);
        // The next line and all marker code call into this map directly, so they assume getMap()
        // returned a map.
        mapView = mMapFragment.getMap();
        // The built-in my-location button is hidden; the center_map button below does the
        // recentering instead.
        mapView.getUiSettings().setMyLocationButtonEnabled(false);
    	
        // 'center map' button
        ImageView centerMapButton = (ImageView)findViewById(R.id.center_map);
		centerMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mapView != null) {
					// getMyLocation only has a fix once the my-location layer is on, which
					// setCurrentLocationPin enables; until then it can be null and the tap does
					// nothing.
					Location myLoc = mapView.getMyLocation();
					if (myLoc != null) {						
						Log.d(TAG, "centering map");
						mapView.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(myLoc.getLatitude(), myLoc.getLongitude())));
					}
				}
			}
		});
        
		// load the marker layout that will be used
		View markerLayout = getLayoutInflater().inflate(R.layout.map_balloon_price_overlay, null);
		
		// Asynchronous: the reply comes back through onLastLocationReceived with this tag.
		LocationUtils.requestLastLocation(this, this, TAG_SET_CURRENT_LOCATION);
		
		// now for the markers
		RedLaserApplication app = (RedLaserApplication)getApplication();
		
		// make sure we actually have items before heading into the logic
		Offers offers = app.getOffers();
		// With no offers, no markers are added and the activity is not registered with ViewServer.
		if(offers != null && offers.items.size() != 0) {
			// add map pins for each item
			int cnt = 0;
			for(Object offer : offers.items) {
				// we're only working with OffersPrice objects here
				if(offer.getClass().equals(OffersPrice.class)) {
					
					OffersPrice offersPrice = (OffersPrice)offer;
					
					// make sure we at least have a component to work with for lat/lon
					String latlon = offersPrice.locationLatlon;
					// Only offers with a non-empty lat/lon string get a marker; others are skipped
					// and do not advance cnt.
					if(latlon != null && latlon.length() > 0) {
						
						// For "12.5,-3.25" the split gives lat 12.5 and lon -3.25; the string must
						// hold a comma and two numbers Float.valueOf can parse.
						String[] latlonSeparated = latlon.split(",");
						float lat = Float.valueOf(latlonSeparated[0]);
						float lon = Float.valueOf(latlonSeparated[1]);
						
						// set the price string
						TextView priceTextView = (TextView)markerLayout.findViewById(R.id.balloon_price);
						// markerLayout is inflated once and reused, so each offer overwrites the
						// same price text before the snapshot.
						priceTextView.setText(offersPrice.priceDisplay);
						
						// build the drawable for the custom view that we just set to bind
						markerLayout.setDrawingCacheEnabled(true);
						// UNSPECIFIED specs let the balloon size itself to its content; layout
						// then gives it those bounds so the drawing cache renders at a non-zero
						// size.
						markerLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
						markerLayout.layout(0, 0, markerLayout.getMeasuredWidth(), markerLayout.getMeasuredHeight());
						markerLayout.buildDrawingCache(true);

						if (markerLayout.getDrawingCache() != null) {

							// Copies the cache, because disabling the drawing cache on the next
							// lines discards the cached bitmap.
							Bitmap bitmap = Bitmap.createBitmap(markerLayout.getDrawingCache());

							if (bitmap != null) {
								markerLayout.setDrawingCacheEnabled(false);

								new BitmapDrawable(getResources(), bitmap);

							}
						}
						else {
							Log.d("CustomMapMarkers", "Item * generateMarker *** getDrawingCache is null");
						}
						
						
						LatLng ll = new LatLng(lat, lon);
						// The title is the offer name; the snippet joins the address and the
						// displayed price with a newline.
						Marker mark = mapView.addMarker(new MarkerOptions().position(ll).title(offersPrice.name).snippet(offersPrice.locationAddress + "\n" + offersPrice.priceDisplay));
						
						// for the first offer, make it show initially
						if(cnt == 0) {
							// Only the first placed marker opens its info window, since cnt counts
							// markers placed, not items visited.
							mark.showInfoWindow();
						}
						cnt++;
					}
					
				}
			}
			
			// onResume marks this window focused and onDestroy removes it from ViewServer.
			ViewServer.get(this).addWindow(this);
		}
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
        Intent startTrackingServiceIntent = new Intent(this, TrackingService.class);
		// BIND_AUTO_CREATE creates each service if it is not running.
		bindService(startTrackingServiceIntent, mTrackingConnection, Context.BIND_AUTO_CREATE);	
		
		// The location service class is chosen by LocationUtils for this context.
		Intent startLocationServiceIntent = new Intent(this, LocationUtils.getLocationServiceClass(this));
		bindService(startLocationServiceIntent, mLocationConnection, Context.BIND_AUTO_CREATE);			
		
		Intent startNotificationsServiceIntent = new Intent(this, RLNotificationService.class);
		bindService(startNotificationsServiceIntent, mNotificationsConnection, Context.BIND_AUTO_CREATE);		
    }
    
    @Override
    protected void onStop() {
    	// Releases the three bindings made in onStart; each unbindService must match an earlier
    	// bindService or the framework throws IllegalArgumentException.
    	super.onStop();
    	
    	// unbind services (destroys if not bound to anything)
    	unbindService(mTrackingConnection);
    	unbindService(mLocationConnection);
    	unbindService(mNotificationsConnection);
    }
	
	/**********************************
     * Location helper methods        *
     **********************************/
    
    /**
     * Location tags to match requests and responses
     */
    private static final String TAG_SET_CURRENT_LOCATION = "set_current_location";
    
    /**
     * Enables the my-location layer the center button relies on, then applies two camera moves in
     * order: first to loc, then zoom level 12, which keeps the new center.
     */
    private void setCurrentLocationPin(Location loc) {
    	mapView.setMyLocationEnabled(true);
    	
        mapView.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(loc.getLatitude(), loc.getLongitude())));
    	mapView.moveCamera(CameraUpdateFactory.zoomTo((float)12));
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // inform the ViewServer that this activity is resumed
        ViewServer.get(this).setFocusedWindow(this);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        ViewServer.get(this).removeWindow(this);
    }
    
	/*
	 * (non-Javadoc)
	 * @see com.ebay.redlaser.location.ILocationConnectionListener#onLastLocationReceived(java.lang.String, android.location.Location)
	 */
	@Override
	public void onLastLocationReceived(String tag, Location loc) {
		
		// listen for user's last or current location
		if (tag.equals(TAG_SET_CURRENT_LOCATION)) {
			// Other tags are ignored; only the request made in onCreate is handled here.
			setCurrentLocationPin(loc);
		}
	}
}
