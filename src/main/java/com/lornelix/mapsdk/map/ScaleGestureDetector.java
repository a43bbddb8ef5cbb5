/*
 * Turns a two-finger touch stream into scale callbacks. It calls onScaleBegin once two pointers
 * are down clear of the screen edges, onScale on each accepted move, and onScaleEnd when a finger
 * lifts or the stream is cancelled. The pointer-down captures a reference event, and each move
 * compares the current pointer pair against it to produce the spans, focus, time delta and scale
 * factor that listeners read through the getters. A gesture that starts with a finger inside the
 * edge slop is held as an edge gesture, and it begins only once both fingers are clear. reset
 * recycles the copied events and clears both flags after each end.
 */
package com.lornelix.mapsdk.map;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Detects transformation gestures involving at least two points on the touch screen
 */
class ScaleGestureDetector {
    
    public interface OnScaleGestureListener {

        /**
         * Called when the scale gesture starts
         */
        public boolean onScaleBegin(ScaleGestureDetector detector);
        

        /**
         * Called repeatedly as gesture scaling is maintained
         */
        public boolean onScale(ScaleGestureDetector detector);
        

        /**
         * Called when the gesture ends
         */
        public void onScaleEnd(ScaleGestureDetector detector);
    }
    

    /**
     * Listener that does nothing, for easy extending
     */
    public static class SimpleOnScaleGestureListener implements OnScaleGestureListener {

        /**
         * Returning true lets the gesture start.
         */
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        /**
         * Returning false keeps the reference event, so getScaleFactor measures from the gesture's
         * start rather than from the previous move.
         */
        public boolean onScale(ScaleGestureDetector detector) {
            return false;
        }

        public void onScaleEnd(ScaleGestureDetector detector) {}
    }

    /**
     * Minimum ratio of current to reference summed pressure for a move to reach onScale.
     */
    private static final float scaleRatioThreshold = 0.67f;

    private final Context context;
    private final OnScaleGestureListener listener;
    /**
     * Pixel margin along each screen edge inside which a pointer counts as sloppy.
     */
    private final float edgeSlop;

    /**
     * Copy of the event that spans and time deltas are measured against; it is replaced only when
     * onScale returns true.
     */
    private MotionEvent initialEvent;
    /**
     * Copy of the latest processed event, kept for getEventTime.
     */
    private MotionEvent lastEvent;
    private float focusX;
    private float focusY;
    private float currPressure;
    private float prevPressure;
    private float deltaX;
    private float deltaY;
    private float spanX;
    private float spanY;
    private long timeDelta;
    /**
     * Screen-space limits past which a pointer is in the right or bottom edge slop; they are
     * recomputed on each pointer-down.
     */
    private float maxX;
    private float maxY;

    /**
     * Lazily computed getter results; -1 marks them stale after each updateFromEvent.
     */
    private float currentSpanCache;
    private float prevSpanCache;
    private float scaleFactorCache;

    private boolean inProgress;
    /**
     * Set while a pointer sits inside the edge slop, which defers the start and suppresses
     * onScaleEnd.
     */
    private boolean edgeGesture;

    public ScaleGestureDetector(Context context, OnScaleGestureListener listener) {
        ViewConfiguration viewConfig = ViewConfiguration.get(context);
        this.context = context;
        this.listener = listener;
        edgeSlop = viewConfig.getScaledEdgeSlop(); 
    }

    /**
     * Accepts MotionEvents and dispatches events to a {@link OnScaleGestureListener} when appropriate.
     */
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        boolean streamComplete = false;

        if (!inProgress) {
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_DOWN: {
                    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                    // With a display 1080 pixels wide and a slop of 24, a pointer right of 1056 is
                    // in the slop.
                    maxX = metrics.widthPixels - edgeSlop;
                    maxY = metrics.heightPixels - edgeSlop;                     
                    reset();
                    initialEvent = MotionEvent.obtain(event);
                    timeDelta = 0;
                    updateFromEvent(event);

                    final float edgeSlop = this.edgeSlop;
                    final float maxX = this.maxX;
                    final float maxY = this.maxY;
                    // Pointer 0 uses the event's raw screen position, and pointer 1 is shifted
                    // into screen space, so both compare against display limits.
                    final float x0 = event.getRawX();
                    final float y0 = event.getRawY();
                    final float x1 = getClampedX(event, 1);
                    final float y1 = getClampedY(event, 1);


                    final boolean p0sloppy = x0 < edgeSlop || y0 < edgeSlop
                            || x0 > maxX || y0 > maxY;
                    final boolean p1sloppy = x1 < edgeSlop || y1 < edgeSlop
                            || x1 > maxX || y1 > maxY;
                    
                    // With both pointers in the slop there is no usable focus, so -1 is stored;
                    // with one in the slop, the focus follows the other pointer.
                    if (p0sloppy && p1sloppy) {
                        focusX = -1;
                        focusY = -1;
                        edgeGesture = true;                             
                    }  else if (p0sloppy) {
                        focusX = event.getX(1);
                        focusY = event.getY(1);                     
                        edgeGesture  = true;
                    } else if (p1sloppy) {
                        focusX = event.getX(0);
                        focusY = event.getY(0); 
                        edgeGesture  = true;
                    } else {
                        // The listener's return decides whether a gesture is in progress; false
                        // leaves the detector idle until the next pointer-down.
                        inProgress = listener.onScaleBegin(this);
                    }
                    break;
                }

                case MotionEvent.ACTION_MOVE:
                    // Re-tests the slop on each move and starts the gesture as soon as both
                    // pointers are clear of the edges.
                    if (edgeGesture) {
                        final float edgeSlop = this.edgeSlop;
                        final float maxX = this.maxX;
                        final float maxY = this.maxY;
                        final float x0 = event.getRawX();
                        final float y0 = event.getRawY();
                        final float x1 = getClampedX(event, 1);
                        final float y1 = getClampedY(event, 1);


                        final boolean p0sloppy = x0 < edgeSlop || y0 < edgeSlop
                                || x0 > maxX || y0 > maxY;
                        final boolean p1sloppy = x1 < edgeSlop || y1 < edgeSlop
                                || x1 > maxX || y1 > maxY;
                        
                        if (p0sloppy && p1sloppy) {
                            focusX = -1;
                            focusY = -1;                        
                        }  else if (p0sloppy) {
                            focusX = event.getX(1);
                            focusY = event.getY(1);                     
                        } else if (p1sloppy) {
                            focusX = event.getX(0);
                            focusY = event.getY(0); 
                        } 
                        else {
                            edgeGesture = false;
                            inProgress = listener.onScaleBegin(this);
                        }
                    }
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    if (edgeGesture) {
                        // Picks the finger that stays down: if pointer 0 lifted, the focus moves
                        // to pointer 1, otherwise to pointer 0.
                        final int index = ((action & MotionEvent.ACTION_POINTER_INDEX_MASK) 
                                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) == 0 ? 1 : 0;
                        focusX = event.getX(index);
                        focusY = event.getY(index);
                        reset();
                    }
                    break;
            }
        } else {
            // Transform gesture in progress - attempt to handle it
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_UP:
                    // Gesture ended
                    updateFromEvent(event);
                    final int index = ((action & MotionEvent.ACTION_POINTER_INDEX_MASK) 
                            >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) == 0 ? 1 : 0;
                    focusX = event.getX(index);
                    focusY = event.getY(index);

                    if (!edgeGesture) {
                        listener.onScaleEnd(this);
                    }
                    streamComplete = true;
                    break;

                case MotionEvent.ACTION_CANCEL:
                    if (!edgeGesture) {
                        listener.onScaleEnd(this);
                    }
                    streamComplete = true;
                    break;

                case MotionEvent.ACTION_MOVE:
                    updateFromEvent(event);

                    // Only accept the event if the relative pressure is
                    // above the threshold.
                    if (currPressure / prevPressure > scaleRatioThreshold) {
                        final boolean updatePrevious = listener.onScale(this);

                        if (updatePrevious) {
                            // The old reference copy is recycled before it is replaced, so the
                            // next scale factor is measured from this event.
                            initialEvent.recycle();                         
                            initialEvent = MotionEvent.obtain(event);
                        }
                    }
                    break;
            }
        } 

        if (streamComplete) {
            reset();
        }
        return true;
    }

    /**
     * Clamps pointerIndex to 0..pointerCount-1, so a one-pointer event reads pointer 0. It then
     * adds the offset from the event's local X to its raw X.
     */
    private static float getClampedX(MotionEvent ev, int pointerIndex) {
        final float offset = ev.getRawX() - ev.getX();
        final int clampIndex = pointerIndex > ev.getPointerCount() - 1 ? ev.getPointerCount() - 1 
                : pointerIndex < 0 ? 0 : pointerIndex;

                // With the view 100 pixels from the screen's left edge, pointer 0 at local 50
                // gives an offset of 100, so pointer 1 at local 300 maps to 400.
                return ev.getX(clampIndex) + offset;
    }

    private static float getClampedY(MotionEvent ev, int pointerIndex) {
        final float offset = ev.getRawY() - ev.getY();
        final int clampIndex = pointerIndex > ev.getPointerCount() - 1 ? ev.getPointerCount() - 1 
                : pointerIndex < 0 ? 0 : pointerIndex;

                return ev.getY(clampIndex) + offset;
    }

    /**
     * Needs initialEvent set and two pointers in both events. It replaces lastEvent with a copy
     * and marks the cached getters stale. It then stores the vector from pointer 0 to pointer 1 in
     * the reference event as spanX/spanY and the same vector in this event as deltaX/deltaY.
     */
    private void updateFromEvent(MotionEvent event) {
        if (lastEvent != null) {
            lastEvent.recycle();
            lastEvent = null;
        }
        lastEvent = MotionEvent.obtain(event);
        currentSpanCache = prevSpanCache = scaleFactorCache = -1;
        MotionEvent reference = initialEvent;

        final float px0 = reference.getX(0);
        final float py0 = reference.getY(0);
        final float px1 = reference.getX(1);
        final float py1 = reference.getY(1);
        final float cx0 = event.getX(0);
        final float cy0 = event.getY(0);
        final float cx1 = event.getX(1);
        final float cy1 = event.getY(1);

        final float pvx = px1 - px0;
        final float pvy = py1 - py0;
        final float cvx = cx1 - cx0;
        final float cvy = cy1 - cy0;
        spanX = pvx;
        spanY = pvy;
        deltaX = cvx;
        deltaY = cvy;
        // The focus is the midpoint of the current pair; pointers at (100, 200) and (300, 600)
        // give (200, 400).
        focusX = cx0 + cvx * .5f;
        focusY = cy0 + cvy * .5f;

        // Measured from the reference event, which is the gesture start unless onScale moved the
        // reference forward.
        timeDelta = event.getEventTime() - reference.getEventTime();

        // Summing both pointers' pressures lets a firm press on one finger offset a light one on
        // the other.
        currPressure = event.getPressure(0) + event.getPressure(1);
        prevPressure = reference.getPressure(0) + reference.getPressure(1);
    }
    
    
    /**
     * Reset all the cached values used by the detector.
     */
    private void reset() {
        if (initialEvent != null) {
            initialEvent.recycle();
            initialEvent = null;
        }
        if (lastEvent != null) {
            lastEvent.recycle();
            lastEvent = null;
        }

        edgeGesture = false;
        inProgress = false;
    }

    /**
     * Returns true if a two-finger scale gesture is in progress. 
     **/
    public boolean isInProgress() {
        return inProgress;
    }

    /**
     * Get the X coordinate of the current gesture's focal point.
     */
    public float getFocusX() {
        return focusX;
    }

    /**
     * Get the Y coordinate of the current gesture's focal point.
     */
    public float getFocusY() {
        return focusY;
    }

    /**
     * Return the average distance between each of the pointers forming the
     * gesture in progress through the focal point.
     */
    public float getCurrentSpan() {
        // Length of the current pointer vector. The -1 sentinel cannot collide with a real value,
        // because a square root is never negative.
        if (currentSpanCache == -1) {
            final float dx = deltaX;
            final float dy = deltaY;
            currentSpanCache = FloatMath.sqrt(dx * dx + dy * dy);
        }
        return currentSpanCache;
    }

    /**
     * Return the previous average distance between each of the pointers forming the
     * gesture in progress through the focal point.
     */
    public float getPrevSpan() {
        if (prevSpanCache == -1) {
            final float dx = spanX;
            final float dy = spanY;
            prevSpanCache = FloatMath.sqrt(dx * dx + dy * dy);
        }
        return prevSpanCache;
    }

    /**
     * Return the scaling factor from the previous scale event to the current
     * event. This value is defined as 
     * ({@link #getCurrentSpan()} / {@link #getPrevSpan()}).
     */
    public float getScaleFactor() {
        if (scaleFactorCache == -1) {
            // Reference pointers at (0, 0) and (300, 400) give a previous span of 500. Current
            // pointers at (0, 0) and (600, 800) give 1000, so the factor is 2.
            scaleFactorCache = getCurrentSpan() / getPrevSpan();
        }
        return scaleFactorCache;
    }

    /**
     * Return the time difference in milliseconds between the previous 
     * accepted scaling event and the current scaling event.
     */
    public long getTimeDelta() {
        return timeDelta;
    }

    /**
     * Return the event time of the current event being processed.
     */
    public long getEventTime() {
        // Valid only between updateFromEvent and the next reset, because lastEvent is null
        // otherwise.
        return lastEvent.getEventTime();
    }
}
