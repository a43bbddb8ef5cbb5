/*
 * Defines the in-memory event and parameter records used when tracking, and turns the stored
 * tracking rows into the JSON batch that is uploaded. generateJSONObject reads every row from the
 * tracking cursor, rebuilds each event's parameters from its newline-joined meta column, and wraps
 * the events with the device id; it returns null when there are no rows, which TrackingService
 * takes as nothing to send.
 */
package com.ebay.redlaser.tracking;

import android.content.Context;
import android.database.Cursor;

import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.network.EbayIdentity;
import com.ebay.redlasersdk.RedLaserExtras;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingUtils {
	
	public class EventData {
		public String paramName;
		public String paramData;
	}
	
	/**
	 * Inner (non-static) class, so instances are created through a TrackingUtils object.
	 */
	public class TrackingEvent {
		public String eventType;
		ArrayList<EventData> eventData = new ArrayList<EventData>();
		
		public void addEventData(String paramName, String paramData) {
			EventData data = new EventData();
			data.paramName = paramName;
			data.paramData = paramData;
			eventData.add(data);
		}
	}
	
	Context mContext;
	
	public TrackingUtils(Context c) {
		mContext = c;
	}
	
	public String generateTrackingId() {
		// Device id, a dash, then the current time in milliseconds, so ids from one device differ
		// by creation time.
		return (RedLaserExtras.getDeviceID(mContext.getContentResolver()) + "-" + System.currentTimeMillis());
	}
	
	public JSONObject generateJSONObject() {
		
		JSONArray array = null;
		JSONObject holder = new JSONObject();
		Cursor cursor = DatabaseHelper.getInstance(mContext).getTrackingCursor();
		if (cursor != null && cursor.moveToFirst()) {
			int eCol = cursor.getColumnIndex("e");
			int tsCol = cursor.getColumnIndex("ts");
			int metaCol = cursor.getColumnIndex("meta");
			
			while(!cursor.isAfterLast()) {
				
				try {
					JSONObject data = new JSONObject();
					
					data.put("e", cursor.getString(eCol));
					
					// The timestamp is read as a long and sent as a string.
					data.put("ts", String.valueOf(cursor.getLong(tsCol)));
					
					String metaString = cursor.getString(metaCol);
					if (metaString != null) {
						// metadata is stored as alternating name/value lines
						StringTokenizer st = new StringTokenizer(metaString, "\n");
						// A meta value that splits into an odd number of tokens cannot be paired,
						// so that row is sent with only "e" and "ts".
						if ((st.countTokens() % 2) == 0) {
							while (st.hasMoreElements()) {
								String paramName = st.nextElement().toString();
								String paramData = st.nextElement().toString();
								data.put(paramName, paramData);
							}
						}
					}
					
					// The array is created on the first row that builds without a JSON error.
					if (array == null) {
						array = new JSONArray();
					}
					array.put(data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				cursor.moveToNext();
			}
			
			// Closes the cursor through the helper after a read; the else branch closes it
			// directly.
			DatabaseHelper.getInstance(mContext).closeTrackingCursor(cursor);
			try {
				holder.put("udid", EbayIdentity.getDeviceIdString(mContext));
				holder.put("events", array);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			if (cursor != null) {
				cursor.close();
			}
			holder = null;
		}
		return holder;
	}
}
