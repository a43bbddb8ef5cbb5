package com.ebay.redlaser.results;

import android.app.Activity;

import com.ebay.redlaser.R;
import com.google.zxing.Result;
import com.google.zxing.client.result.ISBNParsedResult;
import com.google.zxing.client.result.ParsedResult;

/**
 * A book's ISBN (an EAN-13 from 978 or 979): look the book up in the app's product details, or
 * search the web for it.
 */
public final class ISBNResultHandler extends ResultHandler {

  public ISBNResultHandler(Activity activity, ParsedResult result, Result rawResult) {
    super(activity, result, rawResult);
  }

  @Override
  public int getButtonCount() {
    return 2;
  }

  @Override
  public int getButtonText(int index) {
    return index == 0 ? R.string.button_book_search : R.string.button_web_search;
  }

  @Override
  public void handleButtonPress(int index) {
    ISBNParsedResult isbn = (ISBNParsedResult) getResult();
    if (index == 0) {
      openProductDetails(isbn.getISBN());
    } else {
      webSearch(isbn.getISBN());
    }
  }
}
