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
public final class ISBNResultHandler extends ProductResultHandler {

  public ISBNResultHandler(Activity activity, ParsedResult result, Result rawResult) {
    super(activity, result, rawResult);
  }

  @Override
  int getLookUpText() {
    return R.string.button_book_search;
  }

  @Override
  String getCode() {
    return ((ISBNParsedResult) getResult()).getISBN();
  }
}
