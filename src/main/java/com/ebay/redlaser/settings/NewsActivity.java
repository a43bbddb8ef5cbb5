package com.ebay.redlaser.settings;

import com.ebay.redlaser.R;

/**
 * Shows what is new in this version. Opened from the about screen.
 */
public class NewsActivity extends SettingsHelpActivity {

	@Override
	protected int getTitleId() {
		return R.string.news_title;
	}

	@Override
	protected int getTextId() {
		return R.string.news_text;
	}
}
