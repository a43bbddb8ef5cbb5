/*
 * Handles a scanned Wi-Fi network code with a single button: pressing it builds a
 * WifiConfiguration from the parsed SSID, hidden flag, encryption type and password, then asks
 * WifiManager to add that network and connect to it.
 */
package com.ebay.redlaser.results;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.ebay.redlaser.R;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.WifiParsedResult;

/**
 * A Wi-Fi network (WIFI:S:...;T:...;P:...;;): join it.
 */
public final class WifiResultHandler extends ResultHandler {

  public WifiResultHandler(Activity activity, ParsedResult result) {
    super(activity, result);
  }

  @Override
  public int getButtonCount() {
    return 1;
  }

  @Override
  public int getButtonText(int index) {
    return R.string.button_wifi;
  }

  /**
   * Adds the network to the device's configured networks (WEP, WPA or open) and connects to it.
   */
  @Override
  public void handleButtonPress(int index) {
    WifiParsedResult wifi = (WifiParsedResult) getResult();
    WifiConfiguration config = new WifiConfiguration();
    // Android expects an ASCII SSID wrapped in double quotes, so the raw name is quoted here.
    config.SSID = '"' + wifi.getSsid() + '"';
    config.hiddenSSID = wifi.isHidden();
    String encryption = wifi.getNetworkEncryption();
    // A null or unrecognised encryption type matches neither test and falls through to the
    // open-network case.
    if ("WEP".equalsIgnoreCase(encryption)) {
      config.wepKeys[0] = '"' + wifi.getPassword() + '"';
      config.wepTxKeyIndex = 0;
      config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
      config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
    } else if (encryption != null && encryption.toUpperCase().startsWith("WPA")) {
      config.preSharedKey = '"' + wifi.getPassword() + '"';
    } else {
      config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
    }
    WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    wifiManager.setWifiEnabled(true);
    // addNetwork returns a negative id when the network cannot be added; enabling is then skipped.
    // The true argument disables the other networks so the device joins this one.
    int networkId = wifiManager.addNetwork(config);
    if (networkId >= 0) {
      wifiManager.enableNetwork(networkId, true);
    }
  }
}
