/*
 * Stand-in for the old Google Maps add-on's GeoPoint (the add-on cannot be had): only the type,
 * as uicomponents.PanChangeListener names it and nothing reads from it.
 */
package com.google.android.maps;

public class GeoPoint {
}
