/*
 * Fills a callout with a list of text options from getOptionCount and getOptionText, capped at
 * maxOptionCount. When options are cut off, the subtitle shows a label for the remainder;
 * otherwise the subtitle is hidden. Subclasses override createOption to change how each row is
 * built.
 */
package com.lornelix.mapsdk.map;

import java.util.LinkedList;
import java.util.List;

public abstract class CalloutOptionOverlay<T extends OverlayItem>
	extends CalloutOverlay<T> {
	private int maxOptionCount = Integer.MAX_VALUE;

	protected abstract int getOptionCount(int listIndex);

	protected abstract CharSequence getOptionText(int listIndex, int optionIndex);

	protected String getMoreOptionLabel(int listIndex, int optionCount,
		int maxOptionCount) {
		// With 12 options and a cap of 10, this yields "... 2 others".
		return String.format("... %d others", (optionCount - maxOptionCount));
	}

	CalloutOption createOption(final int listIndex, int optionIndex) {
		CalloutOption option = new CalloutOption();
		option.setCheckable(false);
		option.setText(getOptionText(listIndex, optionIndex));
		return option;
	}

	@Override
	void populateCallout(MapPopup callout, int listIndex) {
		super.populateCallout(callout, listIndex);
		List<CalloutOption> options = new LinkedList<CalloutOption>();

		int optionCount = getOptionCount(listIndex);
		// Smaller of the option count and the cap; for example, 3 options under the default cap of
		// Integer.MAX_VALUE gives 3.
		final int maxOptionCount = (optionCount > this.maxOptionCount ? this.maxOptionCount
			: optionCount);
		for (int i = 0; i < maxOptionCount; ++i) {
			options.add(createOption(listIndex, i));
		}
		callout.setItems(options);

		if (optionCount > this.maxOptionCount) {
			String moreOptionLabel = getMoreOptionLabel(listIndex, optionCount,
				this.maxOptionCount);
			callout.setSubtitle(moreOptionLabel);
		} else {
			callout.hideSubtitle();
		}
	}

	public void setMaxOptionCount(int maxOptionCount) {
		this.maxOptionCount = maxOptionCount;
	}
}
