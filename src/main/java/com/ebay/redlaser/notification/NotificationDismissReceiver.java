/*
 * Receives the broadcast sent when a notification is dismissed and records a tracking event for
 * it. The event name comes from an extra on the delete intent. Only the two dismissal names below
 * are tracked, each under the same name it arrived with. An unknown name, a missing extra or a
 * missing bundle is ignored.
 */
package com.ebay.redlaser.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;

public class NotificationDismissReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String eventTag = extras.getString("com.ebay.redlaser.intent_extra_eventname");
            if (eventTag != null) {
                if (eventTag.equals("ANDR.LCL_NTF_DISMISSED")) {
                    // Track event
                    TrackingUtils tu = new TrackingUtils(context);
                    // TrackingEvent is an inner class, so it has to be created through a
                    // TrackingUtils instance built on this context.
                    TrackingUtils.TrackingEvent trackingEvent = tu.new TrackingEvent();
                    trackingEvent.eventType = "ANDR.LCL_NTF_DISMISSED";
                    TrackingService.trackEvent(trackingEvent);
                } else if (eventTag.equals("ANDR.PUSH_DISMISSED")) {
                    // Track event
                    TrackingUtils tu = new TrackingUtils(context);
                    TrackingUtils.TrackingEvent trackingEvent = tu.new TrackingEvent();
                    trackingEvent.eventType = "ANDR.PUSH_DISMISSED";
                    TrackingService.trackEvent(trackingEvent);
                }
            }
        }
    }
}
