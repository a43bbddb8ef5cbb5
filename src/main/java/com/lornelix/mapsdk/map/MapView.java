/*
 * Hosts a multi-level map: a rotating, zooming image view fills the frame, with optional zoom
 * buttons laid over its top right corner. Touch events first pass through a gesture detector that
 * handles overlay taps, callout closing and double-tap zoom, and they reach the child views only
 * when the detector does not consume them. A shared zoom state, changed by the controller and by
 * gestures, is observed so the zoom buttons and an optional zoom listener follow each change.
 * Fitting the map to the view waits for the next draw, when the size is known, and setBundle must
 * come before that draw because the fit reads the current floor from the bundle.
 */
package com.lornelix.mapsdk.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lornelix.mapsdk.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MapView extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener, Observer {

    /**
     * Receives the current zoom after each zoom-state change, except while a reset is pending.
     */
    private ZoomListener zoomListener;
    /**
     * Factor applied to the fitted scale in applyInitialZoom; a value of 2 starts the map twice as
     * close as a plain fit to the view.
     */
    private float initialZoomMultiplier = 1;
    /**
     * Set by resetZoomState and cleared by applyInitialZoom or setZoomAndPan; while it is true,
     * the next onDraw refits the map and zoom changes are not reported.
     */
    private boolean zoomResetPending = false;

    public interface OnSingleTapListener {
        boolean onSingleTap(MotionEvent e);
    }

    public interface OnUserGestureListener {
        void onUserGesture();
    }

    private ImageView zoomInButton;
    private ImageView zoomOutButton;

    private LinearLayout zoomControls;


    /**
     * Adapts GestureDetector callbacks: single taps go to overlays, callouts and the single-tap
     * listener, and double taps zoom in.
     */
    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        private boolean multiTouch;    //a second pointer went down during the current gesture
        /**
         * Keeps the overlay result of the last single-finger tap-up, so onSingleTapConfirmed can
         * skip the listener when an overlay already took the tap.
         */
        private boolean singleTapHandled;


        /**
         * Must see every event before the detector does, which dispatchTouchEvent ensures; the
         * flag is cleared on each first finger down and set by any extra finger, so taps made with
         * two fingers are ignored.
         */
        public void trackPointerAction(MotionEvent e) {
            int actionCode = e.getAction() & MotionEvent.ACTION_MASK;
            if (actionCode == MotionEvent.ACTION_POINTER_DOWN) {
                this.multiTouch = true;
            }
            else if (actionCode == MotionEvent.ACTION_DOWN) {
                this.multiTouch = false;
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The local shadows the field; both get the overlay result, and the local is returned
            // so the detector counts the event as consumed.
            boolean singleTapHandled = false;
            if (!multiTouch) {
                singleTapHandled = handleOverlayTap(e);
                this.singleTapHandled = singleTapHandled;
            }
            return singleTapHandled;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            boolean singleTapHandled = false;
            if (!multiTouch) {
                Log.v(LOG_TAG, "onSingleTapConfirmed");//NOI18N

                // Closes the callouts of all callout overlays except the one that just took the
                // tap, so tapping a marker keeps its own callout open; a true result from
                // closeCallout counts as handling the tap.
                for (int i = 0; i < getOverlayCount(); i++) {
                    Overlay overlay = getOverlay(i);
                    if (overlay instanceof CalloutOverlay) {
                        if (overlay != touchedOverlay) {
                            singleTapHandled |= ((CalloutOverlay) overlay).closeCallout(0);
                        }
                    }
                }
                // Cleared so that a later tap elsewhere closes this overlay's callout too.
                touchedOverlay = null;
                Log.v(LOG_TAG, "result = " + singleTapHandled);//NOI18N

                // The listener runs only for a tap that closed no callout, hit no overlay and was
                // not a zoom button press.
                if (!singleTapHandled && !this.singleTapHandled && singleTapListener != null && !smoothScaling) {
                    Log.v(LOG_TAG, "call on single tap");//NOI18N
                    singleTapHandled = singleTapListener.onSingleTap(e);
                }
                // Resets the flag set by the zoom buttons, so only the confirmed tap that follows
                // a button press is kept from the listener.
                if (smoothScaling) {
                    smoothScaling = false;
                }
            }

            return singleTapHandled;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap on the zoom buttons must not also zoom the map, since each button click
            // already scales it.
            boolean tapOnButtons = false;
            if (zoomControls.getVisibility() == View.VISIBLE) {
                // Button bounds are relative to their parent layout, so the tap is moved into the
                // zoomControls space first; e.g. a tap at (700, 40) with controls at left 650 and
                // top 0 becomes (50, 40).
                int x = (int) (e.getX() - zoomControls.getLeft());
                int y = (int) (e.getY() - zoomControls.getTop());
                if (x >= 0 && y >= 0) {
                Rect zoomInRect = new Rect(zoomInButton.getLeft(), zoomInButton.getTop(), zoomInButton.getRight(), zoomInButton.getBottom());
                Rect zoomOutRect = new Rect(zoomOutButton.getLeft(), zoomOutButton.getTop(), zoomOutButton.getRight(), zoomOutButton.getBottom());
                    tapOnButtons = zoomInRect.contains(x, y) || zoomOutRect.contains(x, y);
                }
            }
            if (!tapOnButtons) {
                // Doubles the scale around the tapped point, animated through handler; returning
                // true consumes the double tap in both cases.
                ScaleUtils.smoothScale(mapState, handler, 2, e.getX(), getWidth(), e.getY(), getHeight());
            }
            return true;
        }
    }

    /**
     * Drawn by the map image in insertion order; taps are offered in the same order and the first
     * overlay that accepts one wins.
     */
    private List<Overlay> overlays;

    private static final String LOG_TAG = "MapView";//NOI18N

    private GestureHandler gestureHandler;
    private GestureDetector gestureDetector;

    private MapController controller;
    private DynamicZoomControl mapState;
    private RotateZoomImageView mapImage;
    private com.lornelix.mapsdk.map.GestureHandler touchController;
    private OnSingleTapListener singleTapListener;
    private OnUserGestureListener userGestureListener;
    private CompassListener orientationTracker;
    private BitmapDrawable logo;
    private MapBundle bundle;
    /**
     * Overlay that accepted the latest tap-up, kept until onSingleTapConfirmed so its own callout
     * stays open.
     */
    private Overlay touchedOverlay;
    /**
     * SystemClock.uptimeMillis of the latest touch event, so it uses the uptime time base, not
     * wall-clock time.
     */
    private long lastTouchTime;
    private Handler handler;//drives smooth zoom animations
    /**
     * Set when a zoom button is clicked so that the following confirmed single tap does not reach
     * the single-tap listener.
     */
    private boolean smoothScaling;

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // ViewGroups skip onDraw by default; it is needed here because onDraw applies the pending
        // zoom fit.
        setWillNotDraw(false);

        handler = new Handler();
        overlays = new LinkedList<Overlay>();

        controller = new MapController();

        // Zoom and pan state shared by the controller, the touch handler and the image view; all
        // three must hold this same instance.
        mapState = new DynamicZoomControl();
        controller.setScroller(mapState);
        controller.setMapView(this);

        touchController = new com.lornelix.mapsdk.map.GestureHandler(context);
        touchController.setMapController(mapState);

        mapImage = new RotateZoomImageView(context, attrs);
        mapImage.setZoomState(mapState.getZoomState());
        mapImage.setOnTouchListener(touchController);
        // A 1x1 placeholder gives the view a bitmap to draw before switchLevel sets a floor
        // source.
        mapImage.setBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        mapState.setMapView(mapImage.getViewState());
        // Makes update run on each zoom-state notification, keeping the buttons and the zoom
        // listener in step.
        mapState.getZoomState().addObserver(this);
        orientationTracker = new CompassListener(mapImage);
        // Added before the zoom controls, so the controls, added later, draw above the map.
        addView(mapImage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        gestureHandler = new GestureHandler();
        gestureDetector = new GestureDetector(context, gestureHandler);

        loadLogo();

        // The buttons must exist before updateZoomButtonStates reads them.
        createZoomButtons();
        updateZoomButtonStates();
    }

    public MapView(Context context) {
        this(context, null, 0);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Releases the map image source; call it once the view is no longer needed.
     */
    public void recycle() {
        if (this.mapImage != null) {
            this.mapImage.releaseSource();
        }
    }

    /**
     * Reads the logo from a resource stored next to this class and shows it at half opacity (alpha
     * 128 of 255).
     */
    private void loadLogo() {
        try {
            InputStream stream = getClass().getResourceAsStream("aisle411logo.png");//NOI18N
            logo = new BitmapDrawable(stream);
            logo.setAlpha(128);
            mapImage.setLogo(logo);
            stream.close();
        } catch (IOException e) {
            Log.e("Map", "logo loading error", e);//NOI18N
        }
    }

    private void createZoomButtons() {
        zoomInButton = new ImageView(getContext());
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the press so onSingleTapConfirmed skips the single-tap listener, then
                // doubles the scale around the view centre.
                smoothScaling = true;
                ScaleUtils.smoothScale(mapState, handler, 2, MapView.this.getWidth() / 2, MapView.this.getWidth(), MapView.this.getHeight() / 2, MapView.this.getHeight());
            }
        });

        zoomOutButton = new ImageView(getContext());
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Halves the scale around the view centre, with the same listener suppression as
                // zoom-in.
                smoothScaling = true;
                ScaleUtils.smoothScale(mapState, handler, 0.5f, MapView.this.getWidth() / 2, MapView.this.getWidth(), MapView.this.getHeight() / 2, MapView.this.getHeight());
            }
        });

        zoomControls = new LinearLayout(getContext());
        zoomControls.setOrientation(LinearLayout.VERTICAL);
        zoomControls.addView(zoomInButton, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        zoomControls.addView(zoomOutButton, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Hidden until setBuiltInZoomControls(true) is called.
        zoomControls.setVisibility(View.GONE);
        addView(zoomControls, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
    }

    public void setBundle(MapBundle bundle) {
        this.bundle = bundle;
        controller.setBundle(this.bundle);
        // The fit to the new bundle waits for the next draw, when the view size is known; the
        // router is then rebuilt for this bundle.
        resetZoomState();
        router = new Router(bundle);
    }

    public void addOverlay(Overlay overlay) {
        overlays.add(overlay);
    }

    /**
     * Removes only the first equal entry and does nothing when the overlay is absent.
     */
    public void removeOverlay(Overlay overlay) {
        int pos = overlays.indexOf(overlay);
        if (pos >= 0) {
            overlays.remove(pos);
        }
    }

    public int getOverlayCount() {
        return overlays.size();
    }

    public Overlay getOverlay(int position) {
        return overlays.get(position);
    }

    public long getLastTouchEventTime() {
        return lastTouchTime;
    }

    public void setBuiltInZoomControls(boolean builtInZoom) {
        zoomControls.setVisibility(builtInZoom ? View.VISIBLE : View.GONE);

    }

    MapProjection getProjection() {
        return this.mapImage.getProjection();
    }

    public void setOnSingleTapListener(OnSingleTapListener listener) {
        this.singleTapListener = listener;
    }

    public void setOnUserGestureListener(OnUserGestureListener listener) {
        this.userGestureListener = listener;
    }

    public MapController getMapContoller() {
        return controller;
    }

    /**
     * Defers the fit to onDraw because applyInitialZoom needs the width and height of the view.
     */
    public void resetZoomState() {
        this.zoomResetPending = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (zoomResetPending) {
            applyInitialZoom();
        }
        super.onDraw(canvas);
    }

    private void applyInitialZoom() {
        // The fit takes the smaller of the width and height ratios so the whole container shows;
        // e.g. w 800, h 1200, max zoom 4, 8 columns and 10 rows give 400 and 480, so 400, which is
        // then multiplied by initialZoomMultiplier.
        MapContainer container = getCurrentMapLevel().getContainer();
        int w = getWidth();
        int h = getHeight();


        //compute zoom to fit container
        float minScale = Math.min(w * container.getMaxZoom() / container.getColumns(), h * container.getMaxZoom() / container.getRows());

        //center map
        mapState.getZoomState().setOffsetX(.5f);
        // Offsets of 0.5 put the centre of the map at the centre of the view.
        mapState.getZoomState().setOffsetY(.5f);


        mapState.getZoomState().setMinScale(minScale * initialZoomMultiplier);

        // The flag is cleared only after this notify, so any update it triggers does not reach the
        // zoom listener.
        mapState.getZoomState().notifyObservers();

        this.zoomResetPending = false;
    }

    /**
     * The current zoom is kept in the zoom state's min scale.
     */
    public float getZoom() {
        return mapState.getZoomState().getMinScale();
    }

    /**
     * Ratio of the container's max zoom to the current zoom; e.g. max zoom 4 at zoom 2 gives 2.
     */
    public float getBundleZoom() {
        MapContainer container = getCurrentMapLevel().getContainer();
        return container.getMaxZoom() / getZoom();
    }

    public float getPanX() {
        return mapState.getZoomState().getOffsetX();
    }

    public float getPanY() {
        return mapState.getZoomState().getOffsetY();
    }

    /**
     * Sets the values directly and cancels any pending fit so the next draw does not overwrite
     * them; if a fit was pending, this change is not reported to the zoom listener.
     */
    public void setZoomAndPan(float zoomLevel, float x, float y) {
        mapState.getZoomState().setMinScale(zoomLevel);
        mapState.getZoomState().setOffsetX(x);
        mapState.getZoomState().setOffsetY(y);
        mapState.getZoomState().notifyObservers();
        this.zoomResetPending = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event, moves included, updates the time and calls the user-gesture listener.
        lastTouchTime = SystemClock.uptimeMillis();
        if (userGestureListener != null) {
            userGestureListener.onUserGesture();
        }
        gestureHandler.trackPointerAction(ev);
        // The detector sees events first; the children (the touch handler of the map image and the
        // zoom buttons) get an event only when the detector does not consume it.
        boolean result = gestureDetector.onTouchEvent(ev);
        if (!result) {
            result = super.dispatchTouchEvent(ev);
        }
        return result;
    }

    /**
     * Converts the tap to map coordinates through the projection and offers it to the overlays in
     * insertion order; the first one that accepts becomes touchedOverlay and ends the search.
     */
    private boolean handleOverlayTap(MotionEvent e) {
        MapProjection projection = getProjection();
        GeoPoint geoPoint = projection.pointToGeo((int) e.getX(), (int) e.getY());
        boolean result = false;
        for (Overlay overlay : overlays) {
            if (overlay.onGeoTap(geoPoint, getMapContoller().getCurrentLevel(), this)) {
                touchedOverlay = overlay;
                result = true;
                break;
            }
        }
        return result;
    }

    public MapBundle getBundle() {
        return bundle;
    }

    private Router router;

    public Router getRouter() {
        return router;
    }

    /**
     * Loads the floor's container into the image, bounds zoom by its max zoom and closes callouts
     * left from the previous floor.
     */
    void switchLevel(int level) {
        MapFloor floor = bundle.findLevelById(level);
        mapImage.setSource(floor.getContainer());
        mapState.setMinZoomBound(floor.getContainer().getMaxZoom());
        closeAllCallouts();
    }

    private MapFloor getCurrentMapLevel() {
        return bundle.findLevelById(controller.getCurrentLevel());
    }

    /**
     * Starts or stops the compass listener bound to the map image.
     */
    void setOrientationTracking(boolean track) {
        if (track) {
            orientationTracker.start();
        } else {
            orientationTracker.stop();
        }
    }

    boolean isRotationEnabled() {
        return mapImage.isRotationEnabled();
    }

    public void setMapPadding(int left, int top, int right, int bottom) {
        mapImage.setPadding(left, top, right, bottom);
    }

    /**
     * Asks each callout overlay to close its callout, ignoring whether anything closed.
     */
    private void closeAllCallouts() {
        for (int i = 0; i < getOverlayCount(); i++) {
            Overlay overlay = getOverlay(i);
            if (overlay instanceof CalloutOverlay) {
                ((CalloutOverlay) overlay).closeCallout(0);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // Callouts close whenever the window loses focus.
        if (!hasWindowFocus) {
            closeAllCallouts();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The logo bitmap is recycled on detach, so reattaching loads it again.
        if (logo != null && logo.getBitmap().isRecycled()) {
            loadLogo();
        }
        ViewTreeObserver observer = getViewTreeObserver();
        if (observer != null) {
            observer.addOnGlobalLayoutListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        //disable orientation tracker
        orientationTracker.stop();

        closeAllCallouts();

        ViewTreeObserver observer = getViewTreeObserver();
        if (observer != null) {
            observer.removeGlobalOnLayoutListener(this);
        }

        // Frees the logo bitmap; onAttachedToWindow reloads it if the view is attached again.
        if (logo != null && !logo.getBitmap().isRecycled()) {
            logo.getBitmap().recycle();
        }

    }

    /**
     * Called on layout passes of the window; closes callouts when this view or an ancestor is not
     * visible.
     */
    @Override
    public void onGlobalLayout() {
        if (!isShown()) {
            closeAllCallouts();
        }
    }

    /**
     * Reports compass support, not whether tracking is running.
     */
    boolean isOrientationActive() {
        return orientationTracker.isSupported();
    }

    public void setLogoBottomOffset(int value) {
        mapImage.setLogoBottomOffset(value);

    }

    public void setZoomButtonsPadding(int l, int t, int r, int b) {
        zoomControls.setPadding(l, t, r, b);
        invalidate();
    }

    public void setZoomInDrawable(Drawable draw) {
        zoomInButton.setImageDrawable(draw);
    }
    public void setZoomOutDrawable(Drawable draw) {
        zoomOutButton.setImageDrawable(draw);
    }

    /**
     * Observer callback for the shared zoom state registered in the constructor.
     */
    @Override
    public void update(Observable observable, Object data) {
        updateZoomButtonStates(); //zoom changed, we need to check buttons
        notifyZoomChanged();
    }

    private void notifyZoomChanged() {
        if (zoomListener != null && !zoomResetPending) {//send new zoom level
            zoomListener.onZoomChanged(getZoom());
        }

    }

    /**
     * Zoom-in is enabled below 16 and zoom-out above 0.5; e.g. at zoom 16 only zoom-out works, and
     * at 0.5 only zoom-in.
     */
    private void updateZoomButtonStates() {
        float zoom = mapState.getZoomState().getMinScale();
        zoomInButton.setEnabled(zoom < 16f);
        zoomOutButton.setEnabled(zoom > 0.5f);
    }


    public void setZoomLinstener(ZoomListener zoomListener) {
        this.zoomListener = zoomListener;
    }

    public interface ZoomListener {
        void onZoomChanged(float zoom);
    }

    /**
     * Read only when the next fit runs, so a change takes effect after resetZoomState or
     * setBundle.
     */
    public float getInitialZoomLevelMultiplier() {
        return initialZoomMultiplier;
    }
    public void setInitialZoomLevelMultiplier(float value) {
        this.initialZoomMultiplier = value;
    }
}
