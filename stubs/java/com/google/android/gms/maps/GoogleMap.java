/*
 * Stand-in for the Google Maps API's GoogleMap (Play services and its map renderer cannot be
 * had). No tiles are drawn: the map keeps its markers, camera and listeners and shows the markers
 * and the open info window on a plain view (PlainMapView). Its listeners are called when those
 * things happen: a camera move (after moveCamera/animateCamera, on the main thread), a tap on a
 * marker, on the info window or elsewhere on the map, and a new fix of the my-location layer
 * (from Android's location providers while setMyLocationEnabled(true)).
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		/**
		 * @return true if the tap is handled; false lets the map open the marker's info window
		 */
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface InfoWindowAdapter {
		/**
		 * @return the whole info window, or null to have getInfoContents asked
		 */
		View getInfoWindow(Marker marker);

		/**
		 * @return the contents to show in a plain window, or null for the default (title, snippet)
		 */
		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final UiSettings mUiSettings = new UiSettings();
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
	private Marker mInfoWindowMarker;
	private PlainMapView mView;
	private Context mContext;

	private boolean mMyLocationEnabled = false;
	private Location mMyLocation;
	private android.location.LocationListener mMyLocationUpdates;

	private OnMyLocationChangeListener mOnMyLocationChangeListener;
	private OnMapClickListener mOnMapClickListener;
	private OnMarkerClickListener mOnMarkerClickListener;
	private OnCameraChangeListener mOnCameraChangeListener;
	private InfoWindowAdapter mInfoWindowAdapter;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;

	private final Marker.Owner mMarkerOwner = new Marker.Owner() {
		@Override
		public void showInfoWindow(Marker marker) {
			mInfoWindowMarker = marker;
			update();
		}
	};

	GoogleMap() {
	}

	/**
	 * Kept for the caller only: there are no indoor maps without tiles.
	 */
	public void setIndoorEnabled(boolean enabled) {
	}

	/**
	 * Switches the my-location layer, which follows the device's location providers.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
		followMyLocation();
	}

	/**
	 * @return the last fix of the my-location layer, or null while it is off or has none
	 */
	public Location getMyLocation() {
		return mMyLocationEnabled ? mMyLocation : null;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		mOnMyLocationChangeListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mOnCameraChangeListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	/**
	 * Moves the camera at once; the camera-change listener is told on the main thread.
	 */
	public void moveCamera(CameraUpdate update) {
		mCamera = update.apply(mCamera);
		if (mView != null) {
			mView.requestLayout();
		}
		final CameraPosition position = mCamera;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mOnCameraChangeListener != null) {
					mOnCameraChangeListener.onCameraChange(position);
				}
			}
		});
	}

	/**
	 * The same as moveCamera: the stand-in has no animation.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(mMarkerOwner, options);
		mMarkers.add(marker);
		update();
		return marker;
	}

	/**
	 * Removes every marker, and with them any open info window.
	 */
	public void clear() {
		mMarkers.clear();
		mInfoWindowMarker = null;
		update();
	}

	/* For SupportMapFragment */

	void attach(Context context) {
		mContext = context.getApplicationContext();
		followMyLocation();
	}

	void detach() {
		mMyLocationEnabled = false;
		followMyLocation();
	}

	View createView(Context context) {
		mView = new PlainMapView(context, this);
		return mView;
	}

	void destroyView() {
		mView = null;
	}

	/* For PlainMapView */

	List<Marker> getMarkers() {
		return mMarkers;
	}

	Marker getInfoWindowMarker() {
		return mInfoWindowMarker;
	}

	/**
	 * A tap on a marker: the marker-click listener, else the marker's info window opens.
	 */
	void clickMarker(Marker marker) {
		if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
			marker.showInfoWindow();
		}
	}

	void clickInfoWindow() {
		if (mOnInfoWindowClickListener != null) {
			mOnInfoWindowClickListener.onInfoWindowClick(mInfoWindowMarker);
		}
	}

	/**
	 * A tap elsewhere on the map closes the info window and tells the map-click listener.
	 */
	void clickMap(LatLng point) {
		if (mInfoWindowMarker != null) {
			mInfoWindowMarker = null;
			update();
		}
		if (mOnMapClickListener != null) {
			mOnMapClickListener.onMapClick(point);
		}
	}

	/**
	 * @return the info window of the marker: the adapter's window, or its contents or the title
	 * and snippet on a white ground; null when there is nothing to show
	 */
	View makeInfoWindow(Marker marker, Context context) {
		if (mInfoWindowAdapter != null) {
			View window = mInfoWindowAdapter.getInfoWindow(marker);
			if (window != null) {
				return window;
			}
		}
		View contents = mInfoWindowAdapter == null ? null : mInfoWindowAdapter.getInfoContents(marker);
		if (contents == null) {
			if (marker.getTitle() == null) {
				return null;
			}
			TextView text = new TextView(context);
			text.setTextColor(Color.BLACK);
			text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
			contents = text;
		}
		FrameLayout frame = new FrameLayout(context);
		frame.setBackgroundColor(Color.WHITE);
		int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
		frame.setPadding(padding, padding, padding, padding);
		PlainMapView.detachFromParent(contents);
		frame.addView(contents);
		return frame;
	}

	private void update() {
		if (mView != null) {
			mView.update();
		}
	}

	/**
	 * Starts or stops following the location providers as the my-location layer is on or off.
	 */
	private void followMyLocation() {
		if (mContext == null) {
			return;
		}
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = new ArrayList<String>(manager.getAllProviders());
		providers.remove(LocationManager.PASSIVE_PROVIDER);

		if (mMyLocationEnabled && mMyLocationUpdates == null) {
			mMyLocationUpdates = new android.location.LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					myLocationChanged(location);
				}
			};
			Location newest = null;
			for (String provider : providers) {
				Location last = manager.getLastKnownLocation(provider);
				if (last != null && (newest == null || last.getTime() > newest.getTime())) {
					newest = last;
				}
				manager.requestLocationUpdates(provider, 0L, 0f, mMyLocationUpdates, Looper.getMainLooper());
			}
			// The layer starts from the last known fix, as a fresh one may take a while.
			if (newest != null) {
				final Location start = newest;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						myLocationChanged(start);
					}
				});
			}
		}
		else if (!mMyLocationEnabled && mMyLocationUpdates != null) {
			manager.removeUpdates(mMyLocationUpdates);
			mMyLocationUpdates = null;
		}
	}

	private void myLocationChanged(Location location) {
		if (!mMyLocationEnabled) {
			return;
		}
		mMyLocation = location;
		if (mOnMyLocationChangeListener != null) {
			mOnMyLocationChangeListener.onMyLocationChange(location);
		}
	}
}
