package com.ebay.redlaser.settings;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.ebay.redlaser.R;
import com.ebay.redlaser.common.BaseActionBarActivity;

/**
 * Shows the notices of the third-party software the app uses. Opened from the about screen.
 */
public class AttributionActivity extends BaseActionBarActivity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.settings_text_page);

		ActionBar ab = getSupportActionBar();
		ab.setTitle(R.string.attribution_title);
		ab.setDisplayHomeAsUpEnabled(true);

		TextView text = (TextView) findViewById(R.id.page_text);
		text.setText(R.string.attribution_text);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// no options menu on this screen
		return false;
	}
}
