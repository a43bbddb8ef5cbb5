/*
 * Offers one button that opens the system calendar's new-event form, filled from the parsed event
 * through intent extras, so the user confirms the event before it is saved.
 */
package com.ebay.redlaser.results;

import android.app.Activity;
import android.content.Intent;

import com.ebay.redlaser.R;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.ParsedResult;

/**
 * An event (vEvent): add it to the calendar.
 */
public final class CalendarResultHandler extends ResultHandler {

  public CalendarResultHandler(Activity activity, ParsedResult result) {
    super(activity, result);
  }

  @Override
  public int getButtonCount() {
    return 1;
  }

  @Override
  public int getButtonText(int index) {
    return R.string.button_add_calendar;
  }

  /**
   * Opens the calendar's new-event form; an event without an end lasts until its start.
   */
  @Override
  public void handleButtonPress(int index) {
    CalendarParsedResult event = (CalendarParsedResult) getResult();
    long start = event.getStartTimestamp();
    // An event with no end gets an end equal to its start, which makes a zero-length event. For
    // example, a start of 1000 with no end sends both beginTime and endTime as 1000.
    long end = event.getEnd() == null ? start : event.getEndTimestamp();
    Intent intent = new Intent(Intent.ACTION_EDIT);
    // The event item type together with ACTION_EDIT asks the calendar app for its edit form
    // instead of an existing event.
    intent.setType("vnd.android.cursor.item/event");
    intent.putExtra("beginTime", start);
    intent.putExtra("endTime", end);
    intent.putExtra("allDay", event.isStartAllDay());
    intent.putExtra("title", event.getSummary());
    intent.putExtra("eventLocation", event.getLocation());
    intent.putExtra("description", event.getDescription());
    launchIntent(intent);
  }
}
