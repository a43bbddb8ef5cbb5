/*
 * Part of the stand-in for the Google Maps API (Play services and its map renderer cannot be
 * had): the view of a SupportMapFragment. A plain ground with no tiles, the markers as pins placed
 * by the Web Mercator projection of the camera (zoom 0 = the world 256 dp wide), and the open info
 * window above its pin. Taps on a pin, on the info window and elsewhere go to the GoogleMap.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

final class PlainMapView extends FrameLayout {

	private final GoogleMap mMap;
	private View mInfoWindow;
	private View mInfoWindowPin;
	private float mDownX;
	private float mDownY;

	PlainMapView(Context context, GoogleMap map) {
		super(context);
		mMap = map;
		setBackgroundColor(0xFFE8E4DA);
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mDownX = event.getX();
					mDownY = event.getY();
				}
				return false;
			}
		});
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mMap.clickMap(fromScreen(mDownX, mDownY));
			}
		});
		update();
	}

	static void detachFromParent(View view) {
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	/**
	 * Rebuilds the pins and the info window from the map.
	 */
	void update() {
		removeAllViews();
		mInfoWindow = null;
		mInfoWindowPin = null;
		Marker open = mMap.getInfoWindowMarker();
		for (final Marker marker : mMap.getMarkers()) {
			ImageView pin = new ImageView(getContext());
			pin.setImageDrawable(pinDrawable(marker));
			pin.setTag(marker);
			pin.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mMap.clickMarker(marker);
				}
			});
			addView(pin, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			if (marker == open) {
				mInfoWindowPin = pin;
			}
		}
		View window = open == null ? null : mMap.makeInfoWindow(open, getContext());
		if (window != null) {
			detachFromParent(window);
			FrameLayout frame = new FrameLayout(getContext());
			frame.setTag(open);
			frame.addView(window);
			frame.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mMap.clickInfoWindow();
				}
			});
			addView(frame, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			mInfoWindow = frame;
		}
	}

	/**
	 * Places each pin with its bottom middle on its point, and the info window above its pin.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			float[] point = toScreen(((Marker) child.getTag()).getPosition());
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			int childBottom = (int) point[1];
			if (child == mInfoWindow && mInfoWindowPin != null) {
				childBottom -= mInfoWindowPin.getMeasuredHeight();
			}
			int childLeft = (int) point[0] - width / 2;
			child.layout(childLeft, childBottom - height, childLeft + width, childBottom);
		}
	}

	private Drawable pinDrawable(Marker marker) {
		if (marker.getIcon() != null && marker.getIcon().getResourceId() != 0) {
			return getContext().getDrawable(marker.getIcon().getResourceId());
		}
		ShapeDrawable pin = new ShapeDrawable(new OvalShape());
		pin.getPaint().setColor(Color.RED);
		int size = (int) (16 * getResources().getDisplayMetrics().density);
		pin.setIntrinsicWidth(size);
		pin.setIntrinsicHeight(size);
		return pin;
	}

	/** @return the width of the whole world in pixels at the camera's zoom */
	private double worldSize() {
		return 256 * getResources().getDisplayMetrics().density * Math.pow(2, mMap.getCameraPosition().zoom);
	}

	/** @return the point of the world map, in pixels from its top left corner */
	private double[] toWorld(LatLng latLng, double size) {
		double sin = Math.sin(Math.toRadians(latLng.latitude));
		sin = Math.max(-0.9999, Math.min(0.9999, sin));
		return new double[] {
				(latLng.longitude + 180) / 360 * size,
				(0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size };
	}

	private float[] toScreen(LatLng latLng) {
		double size = worldSize();
		double[] center = toWorld(mMap.getCameraPosition().target, size);
		double[] point = toWorld(latLng, size);
		return new float[] {
				(float) (point[0] - center[0] + getWidth() / 2.0),
				(float) (point[1] - center[1] + getHeight() / 2.0) };
	}

	private LatLng fromScreen(float x, float y) {
		CameraPosition camera = mMap.getCameraPosition();
		double size = worldSize();
		double[] center = toWorld(camera.target, size);
		double worldX = x - getWidth() / 2.0 + center[0];
		double worldY = y - getHeight() / 2.0 + center[1];
		double longitude = worldX / size * 360 - 180;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / size))));
		return new LatLng(latitude, longitude);
	}
}
