package com.ebay.redlaser.loyaltycards;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.ebay.redlaser.R;
import com.ebay.redlaser.common.BaseActionBarActivity;
import com.ebay.redlaser.common.DatabaseHelper;

/**
 * Adds a loyalty card for the merchant in the extras (merchant, merchant_id, logourl): its number,
 * barcode type, an optional title and a description. The saved card is then shown in the loyalty
 * cards list.
 */
public class AddCardActivity extends BaseActionBarActivity {

	/**
	 * barcode_type values in the order of R.array.loyalty_barcode_types, as CardDetailsActivity
	 * draws them: Code 128, EAN-13, EAN-8, Code 39, ITF.
	 */
	protected static final int[] BARCODE_TYPES = {32, 1, 4, 64, 256};

	protected String mMerchant;
	protected String mMerchantId;
	protected String mLogoUrl;

	protected TextView mMerchantText;
	protected EditText mCardNumberEdit;
	protected Spinner mBarcodeTypeSpinner;
	protected EditText mTitleEdit;
	protected EditText mDescriptionEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loyalty_cards_add_card);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.add_a_new_card);

		mMerchantText = (TextView) findViewById(R.id.merchant_name);
		mCardNumberEdit = (EditText) findViewById(R.id.card_number_edit);
		mTitleEdit = (EditText) findViewById(R.id.title_edit);
		mDescriptionEdit = (EditText) findViewById(R.id.description_edit);
		mBarcodeTypeSpinner = (Spinner) findViewById(R.id.barcode_type_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.loyalty_barcode_types,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mBarcodeTypeSpinner.setAdapter(adapter);

		setMerchant(getIntent());

		findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mCardNumberEdit.getText().toString().trim().length() == 0) {
					Toast.makeText(AddCardActivity.this, R.string.card_number_required, Toast.LENGTH_SHORT).show();
				} else {
					saveCard(getCardValues());
				}
			}
		});
	}

	/**
	 * Takes the merchant from the extras; merchant_id may come as a String or as the int -1.
	 */
	protected void setMerchant(Intent intent) {
		mMerchant = intent.getStringExtra("merchant");
		Object merchantId = intent.getExtras().get("merchant_id");
		mMerchantId = (merchantId != null) ? merchantId.toString() : "-1";
		mLogoUrl = intent.getStringExtra("logourl");
		mMerchantText.setText(mMerchant);
	}

	protected ContentValues getCardValues() {
		ContentValues cv = new ContentValues();
		cv.put("card_number", mCardNumberEdit.getText().toString().trim());
		cv.put("merchant", mMerchant);
		cv.put("merchant_id", mMerchantId);
		cv.put("logourl", mLogoUrl);
		cv.put("title", mTitleEdit.getText().toString());
		cv.put("description", mDescriptionEdit.getText().toString());
		cv.put("barcode_type", BARCODE_TYPES[mBarcodeTypeSpinner.getSelectedItemPosition()]);
		return cv;
	}

	protected void saveCard(ContentValues cv) {
		DatabaseHelper.getInstance(this).insertLoyaltyCard(cv);

		// back to the cards list, closing the merchant screens on the way
		Intent intent = new Intent(this, LoyaltyCardsHomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// no options menu on this screen
		return false;
	}
}
