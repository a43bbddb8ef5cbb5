package com.ebay.redlaser.loyaltycards;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import com.ebay.redlaser.R;
import com.ebay.redlaser.common.DatabaseHelper;

/**
 * Edits a saved loyalty card, found by the card_number and merchant extras: its title, number,
 * barcode type, description and merchant. A new merchant is picked in LoyaltyCardsMerchantActivity
 * or NewMerchantActivity, which come back here (single top) with it.
 */
public class EditCardActivity extends AddCardActivity {

	private long mCardId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.edit_card);

		Cursor c = DatabaseHelper.getInstance(this).getReadableDatabase().query("loyalty_cards", null,
				"card_number = ? AND merchant = ?",
				new String[] { getIntent().getStringExtra("card_number"), mMerchant }, null, null, null);
		if (c.moveToFirst()) {
			mCardId = c.getLong(c.getColumnIndex("_id"));
			mLogoUrl = c.getString(c.getColumnIndex("logourl"));
			mCardNumberEdit.setText(c.getString(c.getColumnIndex("card_number")));
			mTitleEdit.setText(c.getString(c.getColumnIndex("title")));
			mDescriptionEdit.setText(c.getString(c.getColumnIndex("description")));
			for (int i = 0; i < BARCODE_TYPES.length; i++) {
				if (BARCODE_TYPES[i] == c.getInt(c.getColumnIndex("barcode_type"))) {
					mBarcodeTypeSpinner.setSelection(i);
				}
			}
		}
		c.close();

		mMerchantText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(EditCardActivity.this, LoyaltyCardsMerchantActivity.class);
				intent.putExtra(NewMerchantActivity.INTENT_EXTRA_IS_EDIT_CARD, true);
				intent.putExtra(NewMerchantActivity.INTENT_EXTRA_TITLE, mTitleEdit.getText().toString());
				intent.putExtra(NewMerchantActivity.INTENT_EXTRA_CARD_NUMBER, mCardNumberEdit.getText().toString());
				intent.putExtra(NewMerchantActivity.INTENT_EXTRA_CARD_ID, mCardId);
				startActivity(intent);
			}
		});
	}

	/**
	 * The merchant picked for this card, with the title and number typed before picking.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		setMerchant(intent);
		mTitleEdit.setText(intent.getStringExtra("title"));
		mCardNumberEdit.setText(intent.getStringExtra("card_number"));
	}

	@Override
	protected void saveCard(ContentValues cv) {
		DatabaseHelper.getInstance(this).getWritableDatabase().update("loyalty_cards", cv, "_id = ?",
				new String[] { String.valueOf(mCardId) });
		finish();
	}
}
