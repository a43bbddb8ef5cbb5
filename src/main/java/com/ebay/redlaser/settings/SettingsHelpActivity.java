package com.ebay.redlaser.settings;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.ebay.redlaser.R;
import com.ebay.redlaser.common.BaseActionBarActivity;

/**
 * Shows how to use the app. Opened from settings and from the scan screen. The about screen's
 * other text pages extend it with their own title and text.
 */
public class SettingsHelpActivity extends BaseActionBarActivity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.settings_text_page);

		ActionBar ab = getSupportActionBar();
		ab.setTitle(getTitleId());
		ab.setDisplayHomeAsUpEnabled(true);

		TextView text = (TextView) findViewById(R.id.page_text);
		text.setText(getTextId());
	}

	protected int getTitleId() {
		return R.string.help_title;
	}

	protected int getTextId() {
		return R.string.help_text;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// no options menu on this screen
		return false;
	}
}
