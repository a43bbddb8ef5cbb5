/*
 * Stand-in for the Google Maps API's SupportMapFragment (Play services cannot be had): a support
 * Fragment, to be named in a layout's <fragment class="..."> tag, whose view is a plain tileless
 * map (see PlainMapView). Its GoogleMap is made with the fragment, is never null and lives as long
 * as the fragment, through detach and attach.
 */
package com.google.android.gms.maps;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private final GoogleMap mMap = new GoogleMap();

	public GoogleMap getMap() {
		return mMap;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mMap.attach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return mMap.createView(getActivity());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A fragment of a layout keeps its view in that layout through detach and attach, and
		// gets no new one, so the map goes on drawing there.
		if (!isInLayout()) {
			mMap.destroyView();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mMap.detach();
	}
}
