/*
 * Stand-in for the Google Maps API's CameraUpdate (Play services cannot be had): a move of the
 * camera, made by CameraUpdateFactory.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	/** The new middle point, or null to keep it. */
	private final LatLng mTarget;

	/** The new zoom level, or NaN to keep it. */
	private final float mZoom;

	CameraUpdate(LatLng target, float zoom) {
		mTarget = target;
		mZoom = zoom;
	}

	CameraPosition apply(CameraPosition position) {
		return new CameraPosition(mTarget != null ? mTarget : position.target,
				Float.isNaN(mZoom) ? position.zoom : mZoom);
	}
}
