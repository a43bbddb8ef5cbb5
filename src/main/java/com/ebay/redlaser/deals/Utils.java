/*
 * Static helpers for deal screens: distance from a stored "lat,lng" string to a location fix,
 * meters-to-miles conversion, and short date formatting.
 */
package com.ebay.redlaser.deals;

import android.content.Context;
import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {
  
  /**
   * Parses oldLoc as "latitude,longitude" and returns meters from Location.distanceBetween; a null
   * or empty oldLoc or a null newLoc returns Float.MAX_VALUE.
   */
  public static float getDistanceDelta(Context context, String oldLoc, Location newLoc) {
    float result[] = null;

    if (oldLoc != null && oldLoc.length() != 0 && newLoc != null) {
      float[] resultArray = new float[1];

      String[] tokens = oldLoc.split(",");
      Location.distanceBetween(Double.valueOf(tokens[0]), Double.valueOf(tokens[1]), newLoc.getLatitude(),
              newLoc.getLongitude(), resultArray);
      result = resultArray;
    }

    if (result != null && result.length > 0) {
      return result[0];
    } else
      return Float.MAX_VALUE;
  }
  
  public static double metersToMiles(double meters) {
    // Meters times 100 gives centimeters, then /2.54 inches, /12 feet, /5280 miles; 1609.344
    // meters gives about 1.
    return (( (double)(meters  * 100) / 2.54f ) / 12) / 5280;
  }
  
  public static String getShortDate(long timestamp) {
    Date date = new Date(timestamp);
    // "MMM dd" gives an abbreviated month and two-digit day in the default locale and time zone.
    SimpleDateFormat format = new SimpleDateFormat("MMM dd");
    return format.format(date);
  }
}
