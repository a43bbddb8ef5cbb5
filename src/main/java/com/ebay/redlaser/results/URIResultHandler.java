/*
 * Offers one button that gives the link to ACTION_VIEW, so the browser, or any app registered for
 * the link's scheme, opens it.
 */
package com.ebay.redlaser.results;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ebay.redlaser.R;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.URIParsedResult;

/**
 * A link: open it in the browser.
 */
public final class URIResultHandler extends ResultHandler {

  public URIResultHandler(Activity activity, ParsedResult result) {
    super(activity, result);
  }

  @Override
  public int getButtonCount() {
    return 1;
  }

  @Override
  public int getButtonText(int index) {
    return R.string.button_open_browser;
  }

  @Override
  public void handleButtonPress(int index) {
    // launchIntent adds FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET, so the opened app is removed from
    // this task when the task is reset.
    launchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(((URIParsedResult) getResult()).getURI())));
  }
}
