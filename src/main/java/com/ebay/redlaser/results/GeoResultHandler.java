/*
 * Offers one button that gives the location's geo: URI to ACTION_VIEW, so any app registered for
 * geo: URIs, such as a maps app, can show it.
 */
package com.ebay.redlaser.results;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ebay.redlaser.R;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResult;

/**
 * A location (geo:lat,lon): show it on a map.
 */
public final class GeoResultHandler extends ResultHandler {

  public GeoResultHandler(Activity activity, ParsedResult result) {
    super(activity, result);
  }

  @Override
  public int getButtonCount() {
    return 1;
  }

  @Override
  public int getButtonText(int index) {
    return R.string.button_show_map;
  }

  @Override
  public void handleButtonPress(int index) {
    // The URI is built by the parsed result and passed on unchanged.
    launchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(((GeoParsedResult) getResult()).getGeoURI())));
  }
}
