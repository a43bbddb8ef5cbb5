/*
 * Turns touches on a RotateZoomImageView into map control calls: one-finger drags pan and then
 * fling, and the scale detector's callbacks zoom. onTouch first feeds each event to the scale
 * detector, then rewrites its coordinates through the view's projection, then drives a small state
 * machine held in mode. onTouch and the scale callbacks share mode. onTouch caches viewWidth and
 * viewHeight because the callbacks receive no view. When a scale gesture ends while mode is
 * UNDEFINED, a smooth 0.5 scale runs at its focus.
 */
package com.lornelix.mapsdk.map;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

class GestureHandler implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {

    private final ScaleGestureDetector scaleDetector;
    private DynamicZoomControl mapController;

    /**
     * Starts as UNDEFINED. ACTION_MOVE promotes it to PAN once past the slop, onScaleBegin sets
     * ZOOM, and the default branch resets it after each gesture.
     */
    private TouchMode mode = TouchMode.UNDEFINED;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private int touchSlop;
    private int maxFlingVelocity;
    private int viewWidth;
    private int viewHeight;
    private final Handler handler;
    private VelocityTracker velocityTracker;

    public GestureHandler(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        scaleDetector = new ScaleGestureDetector(context, this);
        // A default controller exists, so events that arrive before setMapController still have a
        // target.
        mapController = new DynamicZoomControl();
        handler = new Handler();
    }

    public void setMapController(DynamicZoomControl mapController) {
        this.mapController = mapController;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // Cached before the scale detector runs, because onScale and onScaleEnd read these values
        // to normalize focus points.
        viewWidth = view.getWidth();
        viewHeight = view.getHeight();

        // An IllegalArgumentException from the detector is swallowed, so the event still reaches
        // the pan logic below.
        try {
            scaleDetector.onTouchEvent(event);
        } catch (IllegalArgumentException e) {
        }

        // map the touch position through the view's projection matrix (y axis inverted)
        float[] points = {event.getX(), -event.getY()};
        ((RotateZoomImageView) view).getProjection().getMatrix().mapPoints(points);
        // From here on, x, y and the velocity tracker see the mapped coordinates, while the scale
        // detector above saw the raw ones.
        event.setLocation(points[0], -points[1]);

        final int action = event.getAction();
        final float x = event.getX();
        final float y = event.getY();

        // The default branch releases the tracker at the end of every gesture, and the next event
        // obtains a new one here.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }

        velocityTracker.addMovement(event);

        if (event.getPointerCount() > 1) {
            ((RotateZoomImageView) view).setLogoEnabled(true);
        }
        // getAction is not masked, so ACTION_POINTER_DOWN and ACTION_POINTER_UP for any pointer,
        // ACTION_CANCEL and every other action land in default.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Halts the controller's animation before the new gesture takes over.
                mapController.stopAnimation();
                downX = x;
                downY = y;
                lastX = x;
                lastY = y;
                break;

            case MotionEvent.ACTION_MOVE: {
                // Deltas are fractions of the view size. For example, a 54 px move in a 1080 px
                // wide view gives dx 0.05.
                final float dx = (x - lastX) / view.getWidth();
                final float dy = (y - lastY) / view.getHeight();

                if (mode == TouchMode.ZOOM) {
                    // A vertical drag scales exponentially, anchored at the normalized down point.
                    // dy 0.1 (moving down a tenth of the height) gives 20^-0.1 ≈ 0.74, and dy -0.1
                    // gives about 1.35.
                    final float scale = (float) Math.pow(20, -dy);
                    mapController.zoomAt(scale, downX / view.getWidth(), downY / view.getHeight());
                } else if (mode == TouchMode.PAN) {
                    mapController.panBy(-dx, -dy);
                } else {
                    // No pan happens until the finger has travelled touchSlop pixels from the down
                    // point. The move that crosses the slop only switches mode.
                    float distance = (float) Math.sqrt((downX - x) * (downX - x) + (downY - y) * (downY - y));
                    if (distance >= touchSlop) {
                        mode = TouchMode.PAN;
                    }
                }
                lastX = x;
                lastY = y;
                break;
            }
            case MotionEvent.ACTION_UP:
                if (event.getPointerCount() == 1) {
                    ((RotateZoomImageView) view).setLogoEnabled(false);
                }
                if (mode == TouchMode.PAN) {
                    // Velocity comes out in pixels per second, capped at maxFlingVelocity. It is
                    // then negated and divided by the view size to match panBy's normalized,
                    // inverted deltas.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);

                    final float vX = -velocityTracker.getXVelocity() / view.getWidth();
                    final float vY = -velocityTracker.getYVelocity() / view.getHeight();

                    mapController.fling(vX, vY);
                } else if (event.getPointerCount() == 2) {
                    // A two-pointer up outside pan mode zooms by 0.5 around (0, 0).
                    mapController.zoomAt(0.5f, 0, 0);
                } else {
                    // A tap or any other non-pan release still goes through fling, with zero
                    // velocity.
                    mapController.fling(0, 0);
                }
                // falls through to release the tracker and reset the mode

            default:
                velocityTracker.recycle();
                velocityTracker = null;
                mode = TouchMode.UNDEFINED;
                break;
        }
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        mapController.zoomAt(detector.getScaleFactor(), detector.getFocusX() / viewWidth, detector.getFocusY() / viewHeight);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        mode = TouchMode.ZOOM;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

        // Passes the raw focus coordinates together with the cached view size. Outside UNDEFINED,
        // a scale end only resets mode.
        if (mode == TouchMode.UNDEFINED) {
            ScaleUtils.smoothScale(mapController, handler, 0.5f, detector.getFocusX(), viewWidth,
                    detector.getFocusY(), viewHeight);
        } else {
            mode = TouchMode.UNDEFINED;
        }
    }

    private enum TouchMode {
        UNDEFINED, PAN, ZOOM
    }
}
