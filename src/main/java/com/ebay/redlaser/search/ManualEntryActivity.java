/*
 * Screen where the user types or speaks a barcode number, sees it validated while typing, and
 * opens product details for a valid code. UPC_VALIDATOR runs on every text change and sets
 * mValidatedEan, mIsValid and the checkmark. The editor's Go action reads those fields, so it
 * always acts on the current text. The mic button starts speech recognition and writes the first
 * match into the field, which runs the same validation. The toggle button switches to
 * SearchHistoryActivity, and both paths forward any searchIntoListName extra. The help text layout
 * depends on orientation and is set in setupSearchUI and again in onConfigurationChanged.
 */
package com.ebay.redlaser.search;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.ebay.redlaser.R;
import com.ebay.redlaser.ViewServer;
import com.ebay.redlaser.common.BaseActionBarActivity;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.product.ProductDetailsActivity;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;

import java.util.ArrayList;

public class ManualEntryActivity extends BaseActionBarActivity implements View.OnCreateContextMenuListener {
  private static final String       TAG                      = ManualEntryActivity.class.getSimpleName();
  /**
   * Keeps only digits and at most 13 characters. Filters also apply to text set from code, so a
   * spoken result keeps only its digits, cut to 13.
   */
  private static final InputFilter[] NUMERIC_INPUT_FILTER_ARRAY = { new DigitsKeyListener(),
      new InputFilter.LengthFilter(13) };

  private TextView                  mHelpText;
  private ImageView                 mCheckmark;
  private ImageView mSearchBarMicImageView;
  private ImageView mSearchBarToggleImageView;

  private EditText                  mSearchText;
  /**
   * Code returned by validateCode for the current text, or null when the text is not valid; this
   * value, not the raw text, is sent as the barcode.
   */
  private String                    mValidatedEan;
  /**
   * Always mirrors whether mValidatedEan is non-null.
   */
  private boolean                   mIsValid                 = false;

  /**
   * Text changed listener that validates the ean in the mSearchText field gives the user feedback
   */
  private final TextWatcher         UPC_VALIDATOR            = new TextWatcher() {
                                                               @Override
                                                               public void afterTextChanged(Editable s) {

                                                               }

                                                               @Override
                                                               public void beforeTextChanged(CharSequence s, int start, int count,
                                                                   int after) {

                                                               }

                                                               @Override
                                                               public void onTextChanged(CharSequence s, int start, int before, int count) {

                                                                 // Mic and toggle buttons are shown only while the
                                                                 // field is empty, so they give way once the user
                                                                 // starts typing.
                                                                 if (s.length() > 0) {
                                                                   mSearchBarMicImageView.setVisibility(View.GONE);
                                                                   mSearchBarToggleImageView.setVisibility(View.GONE);
                                                                 } else {
                                                                   mSearchBarMicImageView.setVisibility(View.VISIBLE);
                                                                   mSearchBarToggleImageView.setVisibility(View.VISIBLE);
                                                                 }

                                                                 // Checked on each change, so partial input keeps the
                                                                 // checkmark hidden until validateCode accepts the
                                                                 // whole text.
                                                                 mValidatedEan = UpcUtility.validateCode(s.toString());

                                                                 if (mValidatedEan != null) {
                                                                   mCheckmark.setVisibility(View.VISIBLE);
                                                                   mIsValid = true;
                                                                 } else {
                                                                   mCheckmark.setVisibility(View.INVISIBLE);
                                                                   mIsValid = false;
                                                                 }
                                                               }
                                                             };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.search_manual_screen);

    ActionBar actionBar = getSupportActionBar();
    actionBar.setTitle(R.string.scan_options_manual_entry);
    actionBar.setCustomView(R.layout.actionbar_search_manual);
    actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);



    setupSearchUI();

    // Registered here, made the focused window in onResume and removed in onDestroy.
    ViewServer.get(this).addWindow(this);
  }
  
  
  protected void onResume() {
    super.onResume();
    mSearchText.clearFocus();
    ViewServer.get(this).setFocusedWindow(this);
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // Returning false means this screen shows no options menu.
    return false;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    getResources().getConfiguration();
    // Landscape joins the two help strings with a space and uses tighter padding; portrait uses a
    // line break and 5-pixel padding.
    if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      mHelpText.setPadding(2, 2, 2, 0);
      mHelpText.setText(Html.fromHtml(getResources().getString(R.string.search_help_text1) + " "
          + getResources().getString(R.string.search_help_text2)));
    } else {
      mHelpText.setPadding(5, 5, 5, 5);
      mHelpText.setText(Html.fromHtml(getResources().getString(R.string.search_help_text1) + "<br/>"
          + getResources().getString(R.string.search_help_text2)));
    }
  }

  /**
   * Logs a voice search, then starts the recognizer with the web-search language model under
   * request code 2, which onActivityResult matches.
   */
  private void startVoiceRecognitionActivity() {

    TrackingUtils.TrackingEvent event = new TrackingUtils(this).new TrackingEvent();
    event.eventType = "ANDR.VOICE_SEARCH";
    TrackingService.trackEvent(event);

    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
    startActivityForResult(intent, 2);
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only request code 2 is handled; any result code other than RESULT_OK is logged as an error
    // together with its code.
    if (requestCode == 2 && resultCode == RESULT_OK) {
      if (data == null) {
        TrackingUtils.TrackingEvent event = new TrackingUtils(this).new TrackingEvent();
        event.eventType = "ANDR.VOICE_INPUT_RESULT";
        event.addEventData("result", "null");
        TrackingService.trackEvent(event);
      } else {
        // Use the recognizer's first match as the search text
        ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        // Only the top match is used; setText runs it through the digit filters and the validator,
        // so the checkmark updates as it would for typed text.
        String result = matches.get(0);

        mSearchText.setText(result);

        TrackingUtils.TrackingEvent event = new TrackingUtils(this).new TrackingEvent();
        event.eventType = "ANDR.VOICE_INPUT_RESULT";
        event.addEventData("result", result);
        TrackingService.trackEvent(event);
      }
    } else if (requestCode == 2 && resultCode != RESULT_OK) {
      TrackingUtils.TrackingEvent event = new TrackingUtils(this).new TrackingEvent();
      event.eventType = "ANDR.VOICE_INPUT_ERROR";
      event.addEventData("error", "error code: " + resultCode);
      TrackingService.trackEvent(event);
    }
  }

  /**
   * Looks up the views, sets the help text for the current orientation, installs the filters and
   * validator, and wires the Go action, mic and toggle buttons; onCreate calls it after
   * setContentView, which the lookups need.
   */
  private void setupSearchUI() {
    mHelpText = (TextView) this.findViewById(R.id.manual_help_text);
    this.getResources().getConfiguration();
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      mHelpText.setPadding(2, 2, 2, 0);
      mHelpText.setText(Html.fromHtml(getResources().getString(R.string.search_help_text1) + " "
          + getResources().getString(R.string.search_help_text2)));
    } else {
      mHelpText.setText(Html.fromHtml(getResources().getString(R.string.search_help_text1) + "<br/>"
          + getResources().getString(R.string.search_help_text2)));
    }
    mCheckmark = (ImageView) this.findViewById(R.id.checkmark);

    mSearchText = (EditText) this.findViewById(R.id.manual_entry_edittext);
    mSearchText.setFilters(NUMERIC_INPUT_FILTER_ARRAY);
    mSearchText.addTextChangedListener(UPC_VALIDATOR);
    mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        Log.d(TAG, "editor action id = " + actionId);
        // IME_NULL covers the Enter key on a hardware keyboard. Both actions are consumed even
        // when the code is invalid, so an invalid entry simply does nothing.
        if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_NULL) {
          if (mIsValid) {
            TrackingUtils.TrackingEvent searchEvent = new TrackingUtils(ManualEntryActivity.this).new TrackingEvent();
            searchEvent.eventType = "ANDR.BARCODE_SEARCH";
            searchEvent.addEventData("barcode", mValidatedEan);
            TrackingService.trackEvent(searchEvent);

            // Search history stores the filtered text as typed, while the product screen gets the
            // validated code.
            DatabaseHelper.getInstance(ManualEntryActivity.this).insertOrUpdateSearch(mSearchText.getText().toString());
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);

            Intent intent = new Intent(ManualEntryActivity.this, ProductDetailsActivity.class);
            intent.setAction(mValidatedEan);
            intent.putExtra("barcode", mValidatedEan);
            intent.putExtra("barcode_type", 1);
            // True here, unlike the recommended list, which opens products with this flag false.
            intent.putExtra("do_update_date", true);

            // The list name comes from the intent that launched this screen and is forwarded only
            // when present.
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
              String searchIntoListName = bundle.getString("searchIntoListName");
              if (searchIntoListName != null) {
                intent.putExtra("searchIntoListName", searchIntoListName);
              }
            }

            startActivity(intent);
          }
          return true;
        }
        return false;
      }
    });

    mSearchText.clearFocus();
    
    mSearchBarMicImageView = (ImageView) findViewById(R.id.searchBarMicImageView);
    mSearchBarMicImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        startVoiceRecognitionActivity();
      }
    });

    mSearchBarToggleImageView = (ImageView) findViewById(R.id.searchBarToggleImageView);
    mSearchBarToggleImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        TrackingUtils.TrackingEvent event = new TrackingUtils(ManualEntryActivity.this).new TrackingEvent();
        event.eventType = "ANDR.TOGGLED_KEYWORD_SEARCH";
        TrackingService.trackEvent(event);
        Intent i = new Intent(ManualEntryActivity.this, SearchHistoryActivity.class);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
          String searchIntoListName = bundle.getString("searchIntoListName");
          if (searchIntoListName != null) {
            i.putExtra("searchIntoListName", searchIntoListName);
          }
        }
        // With CLEAR_TOP, any activities above an existing SearchHistoryActivity are cleared, and
        // finish closes this screen either way, so the two screens replace each other instead of
        // stacking.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
      }
    });

  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    // Undoes the addWindow call made in onCreate.
    ViewServer.get(this).removeWindow(this);
  }
}
