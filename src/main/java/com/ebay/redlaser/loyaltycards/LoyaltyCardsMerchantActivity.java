/*
 * Lists the loyalty merchants and passes the picked one on as merchant, merchant_id and logourl
 * extras. onCreate opens one cursor that both the adapter and the click handler use. onResume
 * requeries it and onDestroy closes it, so it lives as long as the activity. When the launching
 * intent carries the edit flag, the pick goes back to EditCardActivity along with the title and
 * number typed there; otherwise it opens AddCardActivity.
 */
package com.ebay.redlaser.loyaltycards;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ebay.redlaser.R;
import com.ebay.redlaser.common.BaseActionBarActivity;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.uicomponents.AlphaSeparatedMerchantListAdapter;

/**
 * A-Z list of the loyalty merchants. Picking one opens AddCardActivity for it, or, when a saved
 * card's merchant is being changed (isEditCard), goes back to EditCardActivity with it. A merchant
 * that is not listed is added through NewMerchantActivity.
 */
public class LoyaltyCardsMerchantActivity extends BaseActionBarActivity {

	private Cursor mCursor;
	private AlphaSeparatedMerchantListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loyalty_cards_merchants);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.choose_merchant);

		// Rows with an empty merchant name are skipped, and the sort ignores case so that names in
		// upper and lower case sort together.
		mCursor = DatabaseHelper.getInstance(this).getReadableDatabase().rawQuery(
				"SELECT * FROM merchants WHERE loyalty = 1 AND merchant != '' ORDER BY merchant COLLATE NOCASE ASC", null);
		mAdapter = new AlphaSeparatedMerchantListAdapter(this, mCursor);

		ListView list = (ListView) findViewById(R.id.list);
		list.setEmptyView(findViewById(R.id.empty_view));
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions count the adapter's section header rows, so those before the
				// tapped row are subtracted to reach the cursor row; e.g. position 5 with 2
				// headers before it reads cursor row 3.
				mCursor.moveToPosition(position - mAdapter.getHeaderCount(position));
				pickMerchant(mCursor.getString(mCursor.getColumnIndex("merchant")),
						mCursor.getString(mCursor.getColumnIndex("merchant_id")),
						mCursor.getString(mCursor.getColumnIndex("logourl")));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// merchants added meanwhile (new merchant screen, merchant info download) are listed
		mCursor.requery();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		// The cursor is closed here because the adapter and click handler use it up to this point.
		mCursor.close();
		super.onDestroy();
	}

	private void pickMerchant(String merchant, String merchantId, String logoUrl) {
		Intent intent;
		if (getIntent().getBooleanExtra(NewMerchantActivity.INTENT_EXTRA_IS_EDIT_CARD, false)) {
			intent = new Intent(this, EditCardActivity.class);
			intent.putExtra("card_number", getIntent().getStringExtra(NewMerchantActivity.INTENT_EXTRA_CARD_NUMBER));
			intent.putExtra("title", getIntent().getStringExtra(NewMerchantActivity.INTENT_EXTRA_TITLE));
			// Clears the screens above the EditCardActivity already on the stack, so the pick
			// returns to the card being edited.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else {
			intent = new Intent(this, AddCardActivity.class);
		}
		intent.putExtra("merchant", merchant);
		// Sent as a String; setMerchant on the receiving screen accepts any extra type through
		// toString.
		intent.putExtra("merchant_id", merchantId);
		intent.putExtra("logourl", logoUrl);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.loyalty_cards_merchants_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_add_new_merchant) {
			// the edit extras (isEditCard, title, card_number, card_id) go on to the new merchant screen
			Intent intent = new Intent(this, NewMerchantActivity.class);
			// All launching extras are copied, so NewMerchantActivity can follow the same add or
			// edit path.
			intent.putExtras(getIntent());
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
