/*
 * Spreads one zoom change over ten zoomAt calls about the same focal point, with the first call
 * made immediately and the rest queued on the handler.
 */
package com.lornelix.mapsdk.map;

import android.os.Handler;
import android.os.SystemClock;

import com.lornelix.mapsdk.Log;

public class ScaleUtils {

	
	public static void smoothScale(final DynamicZoomControl zoomControl, final Handler handler, 
            final float scale, final float focusX, final int width, final float focusY, final int height) {
		new Runnable() {
		
			// The tick count must match the 1/10 exponent below, or the total zoom will differ
			// from scale.
			private static final int MAX_TICKS = 10;
			private int tickCount = 0;

			@Override
			public void run() {
				Log.d("MapView", "Doubld tap: " + SystemClock.uptimeMillis() / 100);
				// Ten factors of the tenth root multiply back to the full scale; 2 gives about
				// 1.0718 per tick. The focus is passed as a fraction of the view size, matching
				// zoomAt's centre at 0.5.
				zoomControl.zoomAt( (float) Math.pow(scale, 1 / 10f), focusX / width, focusY / height);
				tickCount++;
				if (tickCount < MAX_TICKS) {
					handler.postDelayed(this, 0);
				}
			}

		}.run();
	}
}
