/*
 * Adds the text from getMessage as the callout subtitle, after the base class has set the title,
 * icon, footer and close button.
 */
package com.lornelix.mapsdk.map;

public abstract class CalloutMessageOverlay<T extends OverlayItem> extends CalloutOverlay<T> {

  protected abstract CharSequence getMessage(int listIndex);

  @Override
  void populateCallout(final MapPopup callout, int listIndex) {
    super.populateCallout(callout, listIndex);

    callout.setSubtitle(getMessage(listIndex));
  }
}
