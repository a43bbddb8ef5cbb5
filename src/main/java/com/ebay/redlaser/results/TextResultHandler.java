package com.ebay.redlaser.results;

import android.app.Activity;

import com.ebay.redlaser.R;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

/**
 * Plain text, and any type that has no handler of its own: search the web for it.
 */
public final class TextResultHandler extends ResultHandler {

  public TextResultHandler(Activity activity, ParsedResult result, Result rawResult) {
    super(activity, result, rawResult);
  }

  @Override
  public int getButtonCount() {
    return 1;
  }

  @Override
  public int getButtonText(int index) {
    return R.string.button_web_search;
  }

  @Override
  public void handleButtonPress(int index) {
    webSearch(getRawResult().getText());
  }
}
