/*
 * Callback that receives a last-known location, possibly null, tagged with the caller's key.
 */
package com.ebay.redlaser.location;

import android.location.Location;

public interface ILocationConnectionListener {
    public void onLastLocationReceived(String key, Location location);
}
