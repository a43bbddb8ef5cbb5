/*
 * Draws a route as rounded lines with arrows along them, plus optional start and end markers. For
 * the level being drawn, only runs of consecutive route points on that level become paths, and
 * each path is drawn twice: first a wide translucent border with round caps, then a thin white
 * stroke stamped with arrows on top. Both paints share a corner-rounding effect, and the arrows
 * come from composing it with a repeating arrow shape.
 */
package com.lornelix.mapsdk.map;

import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.List;

public class PathOverlay extends Overlay {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BORDER_COLOR = 0xC0388CC3;
    private static final float ARROW_TIP = 12.0f;
    private static final float STROKE_WIDTH = 3.0f;
    private static final float BORDER_WIDTH = 11.0f;
    private static final float DEFAULT_SCALE = 1.0f;
    private static final float DEFAULT_MARGIN = 4.0f;
    /**
     * 4 * 1 + 3 * 1 = 7 pixels.
     */
    static final float CORNER_RADIUS = DEFAULT_MARGIN * DEFAULT_SCALE + STROKE_WIDTH * DEFAULT_SCALE;
    private static final float DASH_GAP = 4.0f;
    private static final float DASH_ADVANCE = 80.0f;

    /**
     * 80 * 1 / 2 = 40, so the first arrow starts half an advance into the path.
     */
    private static final float DASH_PHASE = DASH_ADVANCE * DEFAULT_SCALE / 2.0f;


    private List<MapPoint> route;
    private Paint strokePaint;
    private Paint borderPaint;
    private Drawable startDrawable;
    private Drawable endDrawable;


    public PathOverlay() {


        CornerPathEffect dashPathEffect = new CornerPathEffect(CORNER_RADIUS);


        // Stamps the arrow every 80 pixels; MORPH bends each arrow to follow curves.
        PathDashPathEffect arrowPathEffect = new PathDashPathEffect(createArrowShape(), DASH_ADVANCE, DASH_PHASE, PathDashPathEffect.Style.MORPH);


        // The corner effect, as the inner effect, runs first, and the arrows are then stamped
        // along the rounded path.
        ComposePathEffect arrowAndCornerPathEffect = new ComposePathEffect(arrowPathEffect, dashPathEffect);


        strokePaint = new Paint();
        strokePaint.setColor(WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(STROKE_WIDTH);
        strokePaint.setAntiAlias(true);
        strokePaint.setPathEffect(arrowAndCornerPathEffect);

        borderPaint = new Paint();
        borderPaint.setColor(BORDER_COLOR);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(BORDER_WIDTH );
        borderPaint.setAntiAlias(true);
        borderPaint.setPathEffect(dashPathEffect);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);




    }

    /**
     * A new stroke paint carries no arrows unless it has its own path effect.
     */
    void setStrokePaint(Paint strokePaint) {
        this.strokePaint = strokePaint;
    }

    void setBorderPaint(Paint borderPaint) {
        this.borderPaint = borderPaint;
    }

    /**
     * Arrow pointing along +x: a shaft 1 unit thick from 0 to 8, and a head 4 units wide at 8
     * narrowing to the tip at 12.
     */
    private Path createArrowShape() {
        Path arrow = new Path();
        float t = 0.5f;
        arrow.moveTo(0, t);
        arrow.lineTo(8.0f, t);
        arrow.lineTo(8.0f, 2.0f);
        arrow.lineTo(ARROW_TIP, 0);
        arrow.lineTo(8.0f, -2.0f);
        arrow.lineTo(8.0f, -t);
        arrow.lineTo(0, -t);

        return arrow;
    }

    public void setRoute(List<MapPoint> route) {
        this.route = route;
    }


    @Override
    void draw(Canvas canvas, int level, MapView view) {
        if(route != null) {
            // Reused for each projected point so no Point is allocated per point.
            Point drawingPoint = new Point();
            MapProjection projection = view.getProjection();
            Path p = null;
            for (int i = 0; i < route.size(); i++) {
                MapPoint point = route.get(i);
                // Example: route levels [1, 1, 2, 1] drawn on level 1 give two paths, points 0–1
                // and point 3 alone.
                if (point.getLevel() == level) { //draw together with segment points
                    projection.geoToPoint(point, drawingPoint);
                    if (p == null) {//first point
                        p = new Path();
                        // The lineTo below adds the first point again as a zero-length line, so a
                        // single-point segment still gives a path to draw.
                        p.moveTo(drawingPoint.x, drawingPoint.y);
                    }
                    p.lineTo(drawingPoint.x, drawingPoint.y);

                } else {
                    // The border is drawn first so the white stroke lies on top.
                    if(p != null) {//end of segment
                        //draw line
                        canvas.drawPath(p, borderPaint);
                        canvas.drawPath(p, strokePaint);
                        p = null;
                    }
                }
            }
            if (p != null) {
                // The subclass hook runs only for the path still open at the end of the route,
                // before it is drawn.
                onSegmentEnd(level, projection, p);
                canvas.drawPath(p, borderPaint);
                canvas.drawPath(p, strokePaint);
            }
            // Markers are drawn after all lines so they cover them, and only when their point is
            // on this level.
            if (startDrawable != null && !route.isEmpty()) {
                MapPoint point = route.get(0);
                drawEndpoint(canvas, level, projection, startDrawable, point);
            }
            if (endDrawable != null && !route.isEmpty()) {
                MapPoint point = route.get(route.size() - 1);
                drawEndpoint(canvas, level, projection, endDrawable, point);
            }
        }
    }

    /**
     * Centres the drawable on the projected point at its intrinsic size; e.g. 24x24 at (100, 50)
     * gets bounds (88, 38, 112, 62), while an odd size loses one pixel.
     */
    private void drawEndpoint(Canvas canvas, int level, MapProjection projection, Drawable endDrawable, MapPoint point) {
        if (point.getLevel() == level) { //draw together with segment points
            int x2 = endDrawable.getIntrinsicWidth() / 2;
            int y2 = endDrawable.getIntrinsicHeight() / 2;

            Point drawingPoint = projection.geoToPoint(point, null);
            int x = drawingPoint.x;
            int y = drawingPoint.y;
            endDrawable.setBounds(x - x2, y - y2, x + x2, y + y2);
            endDrawable.draw(canvas);
        }
    }

    /**
     * Empty hook; a subclass may change or decorate the trailing segment using the projection.
     */
    void onSegmentEnd(int level, MapProjection projection, Path segment) {
    }

    public void setStartPointDrawable(Drawable startPoint) {
        this.startDrawable = startPoint;
    }

    public void setEndPointDrawable(Drawable endPoint) {
        this.endDrawable = endPoint;
    }

    Paint getStrokePaint() {
        return strokePaint;
    }

    Paint getBorderPaint() {
        return borderPaint;
    }
}
