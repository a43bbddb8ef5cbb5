package com.ebay.redlaser.settings;

import com.ebay.redlaser.R;

/**
 * Shows the privacy policy. Opened from the about screen.
 */
public class PrivacyPolicyActivity extends SettingsHelpActivity {

	@Override
	protected int getTitleId() {
		return R.string.privacy_policy_title;
	}

	@Override
	protected int getTextId() {
		return R.string.privacy_policy_text;
	}
}
