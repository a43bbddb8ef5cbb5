/*
 * Extends the zoomable map image with rotation: the map turns by a user angle plus an angle from
 * the floor and the display rotation, and the parent map's overlays and a logo are then drawn
 * unrotated on top. The view must sit directly inside a MapView, since drawing and the orientation
 * angle cast the parent to one. The inner projection converts between fractional map coordinates
 * and view pixels using the same zoom state and angle, so overlays line up with the rotated image.
 */
package com.lornelix.mapsdk.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Surface;
import android.view.WindowManager;

class RotateZoomImageView extends ImageZoomView {

    /**
     * User rotation in degrees; it changes only while rotation is enabled.
     */
    protected float rotation;
    private boolean rotationEnabled;

    private Drawable logo;
    private MapProjection projection;
    /**
     * Pixels between the view bottom and the logo bottom; 48 dp by default, e.g. 96 px at density
     * 2.
     */
    private int logoBottomOffset;

    private static final int LOGO_MARGIN_DP = 48;


    public RotateZoomImageView(Context context) {
        super(context);
        computeLogoOffset();
    }

    public RotateZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        computeLogoOffset();
    }


    /**
     * The reset runs before the flag is cleared because setMapRotation ignores calls while
     * rotation is disabled.
     */
    public void setRotationEnabled(boolean flag) {
        if (!flag) {
            setMapRotation(0); //reset rotation to zero
        }
        rotationEnabled = flag;
    }

    private void computeLogoOffset() {
        logoBottomOffset = dpToPixels(getContext(), LOGO_MARGIN_DP);
    }

    public boolean isRotationEnabled() {
        return rotationEnabled;
    }

    public void setMapRotation(float angle) {
        if (rotationEnabled) {
            this.rotation = angle;
            invalidate();
        }
    }

    public float getMapRotation() {
        return rotation;
    }

    /**
     * Returns 0 when rotation is disabled; otherwise the display rotation offset plus the floor's
     * getScale value, e.g. ROTATION_270 with 30 gives -60.
     */
    private float getOrientationAngle() {
        MapView parentMapView = (MapView) getParent();
        float orientation = 0;
        if (rotationEnabled) {
            MapFloor level = parentMapView.getBundle().findLevelById(parentMapView.getMapContoller().getCurrentLevel());
            float levelRotation = level.getScale();

            // Determine the orientation of the device.
            int scrOrientation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
            int orientationOffset = 0;
            if (scrOrientation == Surface.ROTATION_90) {
                orientationOffset = 90;
            } else if (scrOrientation == Surface.ROTATION_180) {
                orientationOffset = 180;
            } else if (scrOrientation == Surface.ROTATION_270) {
                orientationOffset = -90;
            }

            orientation = orientationOffset + levelRotation;
        }
        return orientation;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.save();

        MapView parentMapView = (MapView) getParent();

        float orientation = getOrientationAngle();
        // Rotates around the view centre by the negated total angle, so the image turns against
        // the heading.
        canvas.rotate(-rotation - orientation, getWidth() / 2, getHeight() / 2);


        super.onDraw(canvas);

        // The rotated matrix is stored before restore; overlays are drawn after restore in screen
        // space and place themselves through the projection.
        getProjection().setMatrix(canvas.getMatrix());


        canvas.restore();

        for (int i = 0; i < parentMapView.getOverlayCount(); ++i) {
            parentMapView.getOverlay(i).draw(canvas, parentMapView.getMapContoller().getCurrentLevel(), parentMapView);
        }

        if (logo != null && logoEnabled) {
            // Scales the logo relative to density 1.5; e.g. density 3 doubles a 100x40 logo to
            // 200x80, placed flush with the right edge.
            double k = getResources().getDisplayMetrics().density / 1.5;

            int x2 = getWidth();
            int x1 = x2 - (int) (logo.getIntrinsicWidth()*k);
            int y2 = getHeight() - logoBottomOffset;
            int y1 =y2 - (int) (logo.getIntrinsicHeight()*k);
            logo.setBounds(x1, y1, x2, y2);
            logo.draw(canvas);



        }


    }

    void setLogoBottomOffset(int value) {
        logoBottomOffset = value;
        invalidate();
    }

    private int dpToPixels(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    void setLogo(Drawable logo) {
        this.logo = logo;
    }

    public MapProjection getProjection() {
        // Created on first use and reused afterwards.
        if (projection == null) {
            projection = new RotatedProjection();
        }
        return projection;
    }

    private boolean logoEnabled = true;

    public void setLogoEnabled(boolean val)
    {
        logoEnabled = val;
    }

    private class RotatedProjection implements MapProjection
    {
        private Matrix matrix;
        private Matrix inverseMatrix;

        @Override
        public void setMatrix(Matrix m)
        {
            // Keeps the given matrix together with its inverse.
            matrix = m;
            inverseMatrix = new Matrix();
            m.invert(inverseMatrix);
        }

        @Override
        public Matrix getMatrix() {
            // Before the first draw, hands out identity matrices.
            if(matrix == null) {
                matrix = new Matrix();
                inverseMatrix = new Matrix();
            }
            return matrix;
        }

        public Matrix getCurrentMatrix() {
            return matrix;
        }

        @Override
        public Point geoToPoint(GeoPoint geo, Point reuse) {
            float angle = (float) (Math.PI * (getOrientationAngle() + rotation) / 180);
            viewState.refresh();
            int w = getWidth();
            int h = getHeight();
            float sx = zoomState.computeWidth(viewState);
            float sy = zoomState.computeHeight(viewState);
            float alpha = angle;

            //x1,y1 - center
            float x1 = (float) (zoomState.getOffsetX() * w - 0.5 * w);
            float y1 = (float) (zoomState.getOffsetY() * h - 0.5 * h);
            float x = (geo.getX() - 0.5f) * w;
            float y = (geo.getY() - 0.5f) * h;
            float cosA = (float) Math.cos(alpha);
            float sinA = (float) Math.sin(alpha);
            float Dx = x - x1;
            float Dy = y - y1;
            float x2 = (float) (Dx * cosA * sx + Dy * sinA * sy);
            float y2 = Dy * sy * cosA - Dx * sx * sinA;
            if (reuse == null) {
                reuse = new Point();
            }
            // Pixel values are truncated to int.
            reuse.set((int) (0.5f * w + x2), (int) (y2 + 0.5f * h));
            return reuse;
        }

        @Override
        public GeoPoint pointToGeo(int x, int y) {
            float angle = (float) (Math.PI * (getOrientationAngle() + rotation) / 180);
            viewState.refresh();
            int w = getWidth();
            int h = getHeight();
            float sx = zoomState.computeWidth(viewState);
            float sy = zoomState.computeHeight(viewState);
            float alpha = angle;

            //x1,y1 - center
            float x1 = (float) (zoomState.getOffsetX() * w - 0.5 * w);
            float y1 = (float) (zoomState.getOffsetY() * h - 0.5 * h);
            float x2 = x - 0.5f * w;
            float y2 = y - 0.5f * h;
            float cosA = (float) Math.cos(alpha);
            float sinA = (float) Math.sin(alpha);
            return new GeoPoint((float) (0.5 + (x1 + (x2 * cosA - y2 * sinA) / sx) / w), (float) (0.5 + (y1 + (y2 * cosA + x2 * sinA) / sy) / h));
        }
    }
}
