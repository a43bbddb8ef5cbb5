package com.ebay.redlaser.results;

import android.app.Activity;

import com.ebay.redlaser.R;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ProductParsedResult;

/**
 * A product code (UPC or EAN): look it up in the app's product details, or search the web for it.
 * ISBNResultHandler does the same for a book's ISBN.
 */
public class ProductResultHandler extends ResultHandler {

  public ProductResultHandler(Activity activity, ParsedResult result, Result rawResult) {
    super(activity, result, rawResult);
  }

  @Override
  public int getButtonCount() {
    return 2;
  }

  @Override
  public int getButtonText(int index) {
    return index == 0 ? getLookUpText() : R.string.button_web_search;
  }

  @Override
  public void handleButtonPress(int index) {
    if (index == 0) {
      openProductDetails(getCode());
    } else {
      webSearch(getCode());
    }
  }

  int getLookUpText() {
    return R.string.button_product_search;
  }

  String getCode() {
    return ((ProductParsedResult) getResult()).getNormalizedProductID();
  }
}
