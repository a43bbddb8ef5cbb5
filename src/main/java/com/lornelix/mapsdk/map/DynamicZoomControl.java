/*
 * Owns a ZoomState and changes it for zoom, drag, fling and scroll-to requests, then notifies that
 * state's observers to redraw. Offsets are fractions where CENTER_OFFSET centres the content. Pan
 * limits are recomputed from the current zoom after each zoomAt and whenever the observed
 * ViewAspect reports a change. Flings and scrolls hand the offsets to two FlingScroller axes,
 * which a Handler runnable steps about every 20 ms, copying their positions into the ZoomState
 * until both settle. setMapView must come first, since every other method reads the view.
 */
package com.lornelix.mapsdk.map;

import android.os.Handler;
import android.os.SystemClock;

import com.lornelix.mapsdk.Log;

import java.util.Observable;
import java.util.Observer;

class DynamicZoomControl implements Observer {

	public static final float CENTER_OFFSET = 0.5f; // Center the bitmap on the viewport.
	public static final float MAX_ZOOM = 16.0f; // Maximum zoom.

	private static final float SETTLE_VEL_THRESHOLD = 0.004f;
	private static final float SETTLE_POS_THRESHOLD = 0.01f;

	private static final int MAX_ANIM_STEP_MS = 50;
    /**
     * Fraction of a drag that is kept once the offset is already past a pan limit. Divided by the
     * zoom, it is also the extra slack a fling may overshoot a limit by.
     */
    private static final float EDGE_DAMPING = 0.4f;

	private final ZoomState zoomState = new ZoomState();
	private final FlingScroller panXAnimator = new FlingScroller();
	private final FlingScroller panYAnimator = new FlingScroller();
	private final Handler handler = new Handler();
	private ViewAspect mapView;

	// Bounds on panning:
	private float minPanX;
	private float maxPanX;
	private float minPanY;
	private float maxPanY;
	
	// Upper bound on zooming:
	private float maxZoomCap = MAX_ZOOM; 

	/**
	 * Both axes get the same friction and spring settings, so horizontal and vertical flings decay
	 * alike.
	 */
	public DynamicZoomControl() {
		panXAnimator.setFriction(2.0f);
		panYAnimator.setFriction(2.0f);
		panXAnimator.setSpring(50.0f, 1.0f);
		panYAnimator.setSpring(50.0f, 1.0f);
	}

	/**
	 * Detaches from any previous view first, so this control observes only one ViewAspect at a
	 * time.
	 */
	public void setMapView(ViewAspect mapView) {
		if (this.mapView != null) {
			this.mapView.deleteObserver(this);
		}
		this.mapView = mapView;
		this.mapView.addObserver(this);
	}

	public ZoomState getZoomState() {
		return zoomState;
	}

	public void zoomAt(float mult, float x, float y) {
		
        Log.d("DynamicZoomControl", "zoom entered, f:" + mult + ",x:" + x + ",y:" + y);

        this.mapView.refresh();
		final float startZoomX = zoomState.computeWidth(this.mapView);
		final float startZoomY = zoomState.computeHeight(this.mapView);

		// Update the zoom level.
		zoomState.setMinScale(zoomState.getMinScale() * mult);
		clampZoom();
		
		final float endZoomX = zoomState.computeWidth(this.mapView);
		final float endZoomY = zoomState.computeHeight(this.mapView);

		// Update pan so that x,y remains fixed relative to the display.
		zoomState.setOffsetX(zoomState.getOffsetX() + (x - CENTER_OFFSET) * (1f / startZoomX - 1f / endZoomX));
		zoomState.setOffsetY(zoomState.getOffsetY() + (y - CENTER_OFFSET) * (1f / startZoomY - 1f / endZoomY));
		
		this.updateBounds();
		Log.d("DynamicZoomControl", "prevZoom: " + startZoomX + ", " + startZoomY + "; " + "newZoom: " + endZoomX + ", " + endZoomY);
        
        Log.d("DynamicZoomControl", "newPanX: " + zoomState.getOffsetX() + ", " + "newPanY: " + zoomState.getOffsetY());
		

		// Trigger a redraw:
		zoomState.notifyObservers();
	}

	public void panBy(float dx, float dy) {
		mapView.refresh();
		
		// Dividing by the zoom makes the same drag move the offset half as far at twice the zoom.
		float offsetXDelta = dx / zoomState.computeWidth(this.mapView);
		float offsetYDelta = dy / zoomState.computeHeight(this.mapView);
		
		// Dampen panning if we're against an edge:
		if ((zoomState.getOffsetX() > maxPanX && offsetXDelta > 0)
				|| (zoomState.getOffsetX() < minPanX && offsetXDelta < 0)) {
			offsetXDelta *= EDGE_DAMPING;
		}
		if ((zoomState.getOffsetY() > maxPanY && offsetYDelta > 0)
				|| (zoomState.getOffsetY() < minPanY && offsetYDelta < 0)) {
			offsetYDelta *= EDGE_DAMPING;
		}
		final float newX = zoomState.getOffsetX() + offsetXDelta;
		final float newY = zoomState.getOffsetY() + offsetYDelta;

		zoomState.setOffsetX(newX);
		zoomState.setOffsetY(newY);
		
		// Trigger redraw:
		zoomState.notifyObservers();
	}

	public void fling(float velocityX, float velocityY) {
		mapView.refresh();
		
		final long now = SystemClock.uptimeMillis();
		// Velocities are divided by the zoom, like drag deltas. The bounds are widened by
		// EDGE_DAMPING / zoom so the axis can overshoot a limit before it settles; at zoom 2 that
		// slack is 0.2.
		panXAnimator.reset(zoomState.getOffsetX(), velocityX / zoomState.computeWidth(this.mapView), now);
		panYAnimator.reset(zoomState.getOffsetY(), velocityY / zoomState.computeHeight(this.mapView), now);

		panXAnimator.setLowerBound(minPanX - EDGE_DAMPING / zoomState.computeWidth(this.mapView));
		panXAnimator.setUpperBound(maxPanX + EDGE_DAMPING / zoomState.computeWidth(this.mapView));
		panYAnimator.setLowerBound(minPanY - EDGE_DAMPING / zoomState.computeHeight(this.mapView));
		panYAnimator.setUpperBound(maxPanY + EDGE_DAMPING / zoomState.computeHeight(this.mapView));
		handler.post(animationRunnable);
	}

	public void scrollTo(float x, float y) {
		mapView.refresh();
		
		float deltaX = x / zoomState.computeWidth(mapView);
        float deltaY = y / zoomState.computeHeight(mapView);
        
		final float offsetX = zoomState.getOffsetX() + deltaX;
		final float offsetY = zoomState.getOffsetY() + deltaY;

		final long now = SystemClock.uptimeMillis();
		panXAnimator.reset(zoomState.getOffsetX(), 0, now);
		panYAnimator.reset(zoomState.getOffsetY(), 0, now);

		final float zoomX = zoomState.computeWidth(mapView);
		final float zoomY = zoomState.computeHeight(mapView);

		// Both bounds collapse onto the target offset and the start velocity is zero, so the
		// target is the only in-bounds position. The runnable keeps stepping until both axes
		// report settled.
		panXAnimator.setLowerBound(offsetX);
		panXAnimator.setUpperBound(offsetX);
		panYAnimator.setLowerBound(offsetY);
		panYAnimator.setUpperBound(offsetY);
		handler.post(animationRunnable);
	}

	public void stopAnimation() {
		handler.removeCallbacks(animationRunnable);
	}

	private float edgeMargin(float scale) {
		// Half of the content that extends past the view at this scale. Scale 2 gives 0.5 × 1/2 =
		// 0.25, so offsets run from 0.25 to 0.75. Any scale of 1 or less gives 0 and pins the
		// offset at the centre.
		return Math.max(0, CENTER_OFFSET * ((scale - 1) / scale));
	}

	private void clampZoom() {
		// Keeps the scale between 0.5 and the cap, which is MAX_ZOOM unless setMinZoomBound raised
		// it.
		float currentMaxZoom = MAX_ZOOM;
		if (maxZoomCap != MAX_ZOOM){
			currentMaxZoom = maxZoomCap;
		} 

		if (zoomState.getMinScale() < 0.5f) {
			zoomState.setMinScale(0.5f);
		} else if (zoomState.getMinScale() > currentMaxZoom) {
			zoomState.setMinScale(currentMaxZoom);
		}
	}

	private void updateBounds() {
		mapView.refresh();
		
		final float zoomX = zoomState.computeWidth(this.mapView);
		final float zoomY = zoomState.computeHeight(this.mapView);

		minPanX = CENTER_OFFSET - edgeMargin(zoomX);
		maxPanX = CENTER_OFFSET + edgeMargin(zoomX);
		minPanY = CENTER_OFFSET - edgeMargin(zoomY);
		maxPanY = CENTER_OFFSET + edgeMargin(zoomY);
	}

	@Override
	public void update(Observable observable, Object data) {
		// Any change reported by the observed view re-clamps the scale and refreshes the pan
		// limits before the next gesture reads them.
		clampZoom();
		updateBounds();
	}

	private final Runnable animationRunnable = new Runnable() {
		public void run() {
			final long currTime = SystemClock.uptimeMillis();
			panXAnimator.update(currTime);
			panYAnimator.update(currTime);

			final boolean settled = panXAnimator.isSettled(SETTLE_VEL_THRESHOLD, SETTLE_POS_THRESHOLD) &&
					panYAnimator.isSettled(SETTLE_VEL_THRESHOLD, SETTLE_POS_THRESHOLD);

			zoomState.setOffsetX(panXAnimator.getPosition());
			zoomState.setOffsetY(panYAnimator.getPosition());

			if (!settled) {
				// Schedule the next step about 20 ms after this one started
				final long nextTime = SystemClock.uptimeMillis();
				// If this step took 3 ms, the next one is posted 17 ms later.
				handler.postDelayed(animationRunnable, 20 - (nextTime - currTime));
			}
			// Observers are notified on every step, including the final settled one, so the last
			// position is drawn.
			zoomState.notifyObservers();
		}
	};
	
	public void setMinZoomBound(float x) {
		// Divisors below MAX_ZOOM keep the default cap. From MAX_ZOOM up, the cap becomes 1.5
		// times the divisor; for example, 20 gives 30.
		if (x < MAX_ZOOM-0.001f) {
			maxZoomCap = MAX_ZOOM;
		}else {
			maxZoomCap = x*1.5f; 
		}
		zoomState.setSizeDivisor(x);
	}
}
