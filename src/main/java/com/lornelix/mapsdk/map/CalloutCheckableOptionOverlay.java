/*
 * Turns each callout option into a check box whose initial state comes from isOptionChecked. A tap
 * reports the row's new checked state through onOptionChanged, then redraws the row and the map.
 * The click listener is installed before the parent class fills the callout.
 */
package com.lornelix.mapsdk.map;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

public abstract class CalloutCheckableOptionOverlay<T extends OverlayItem>
	extends CalloutOptionOverlay<T> {
	protected abstract boolean isOptionChecked(int listIndex, int optionIndex);

	@Override
	CalloutOption createOption(final int listIndex, int optionIndex) {
		CalloutOption option = super.createOption(listIndex, optionIndex);
		option.setCheckable(true);
		option.setChecked(isOptionChecked(listIndex, optionIndex));
		return option;
	}

	@Override
	void populateCallout(MapPopup callout, final int listIndex) {
		callout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				onOptionChanged(listIndex, index, ((CheckBox) view).isChecked());
								view.invalidate();
								mapView.invalidate();
			}
		});
		super.populateCallout(callout, listIndex);
	}

	protected void onOptionChanged(int listIndex, int optionIndex, boolean isChecked) {
	}

	public void setCheckBoxDrawable(int drawable) {
		// Stored in the field that CalloutOverlay hands to each new popup in showCallout, so a
		// popup already on screen keeps its old drawable.
		checkBoxDrawable = drawable;
	}
}
