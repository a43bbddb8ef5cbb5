package com.ebay.redlaser.settings;

import com.ebay.redlaser.R;

/**
 * Shows the notices of the third-party software the app uses. Opened from the about screen.
 */
public class AttributionActivity extends SettingsHelpActivity {

	@Override
	protected int getTitleId() {
		return R.string.attribution_title;
	}

	@Override
	protected int getTextId() {
		return R.string.attribution_text;
	}
}
