/*
 * Lets the user pick a start and a finish control point on a floor, either by two taps or through
 * setRoute, and draws the route the router returns. The calculation runs in an AsyncTask, and
 * enabled stays false from finish selection until the result arrives. routeRequest is bumped on
 * every reset, so a result from a superseded request is dropped. The result's last point becomes
 * finishPoint and the point before it previousPoint; together they orient an arrow drawn at the
 * finish, while the rest of the list is the drawn path.
 */
package com.lornelix.mapsdk.map;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.AsyncTask;

import com.lornelix.mapsdk.Log;

import java.util.ArrayList;
import java.util.List;

public class CustomRouteOverlay extends PathOverlay {
  /**
   * Last view that drew this overlay, used by createArrowShape to request a redraw after a reset;
   * null until the first draw.
   */
  private MapView routeMapView;

  private MapPoint startPoint;

  /**
   * Second-to-last route point, or the start when the route has a single point; it gives the
   * direction of the final segment and the arrow.
   */
  private MapPoint previousPoint;

  private MapPoint finishPoint;

  /**
   * Finish handed to the pending calculation; finishPoint is only set once a result arrives.
   */
  private MapPoint requestedFinish;

  public MapPoint getStart() {
    return startPoint;
  }

  public MapPoint getFinish() {
    return finishPoint;
  }

  private boolean enabled;

  /**
   * Generation counter compared in onPostExecute to discard stale results.
   */
  private int routeRequest;

  public CustomRouteOverlay() {
    CornerPathEffect effect = new CornerPathEffect(arrowInset);
    Paint strokePaint = new Paint();
    strokePaint.setColor(routeColor);
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setStrokeWidth(routeStrokeWidth);
    strokePaint.setAntiAlias(true);
    strokePaint.setStrokeCap(Paint.Cap.ROUND);
    strokePaint.setPathEffect(effect);
    setStrokePaint(strokePaint);
    Paint borderPaint = new Paint();
    borderPaint.setColor(highlightColor);
    borderPaint.setStyle(Paint.Style.STROKE);
    borderPaint.setStrokeWidth(14);
    borderPaint.setAntiAlias(true);
    borderPaint.setStrokeCap(Paint.Cap.ROUND);
    borderPaint.setPathEffect(effect);
    setBorderPaint(borderPaint);
    shadowPaint = new Paint();
    shadowPaint.setColor(0xff808080);
    shadowPaint.setStyle(Paint.Style.STROKE);
    shadowPaint.setStrokeCap(Paint.Cap.ROUND);
    shadowPaint.setStrokeWidth(16);
    shadowPaint.setAntiAlias(true);

    highlightPaint = new Paint();
    highlightPaint.setColor(highlightColor);
    highlightPaint.setStyle(Paint.Style.STROKE);
    highlightPaint.setStrokeCap(Paint.Cap.ROUND);
    highlightPaint.setStrokeWidth(18);
    highlightPaint.setAntiAlias(true);
  }

  public void setRoute(GeoPoint start, GeoPoint finish, MapView mapView) {
    int floorLevel = mapView.getMapContoller().getCurrentLevel();
    MapPoint startPoint = findNearestPoint(start, floorLevel, mapView);
    MapPoint finishPoint = findNearestPoint(finish, floorLevel, mapView);
    setRoute(startPoint, finishPoint, mapView);
  }

  /**
   * Null or equal endpoints are ignored and leave the current state untouched. Otherwise the
   * previous route is cleared, any in-flight result is invalidated, and tapping stays disabled
   * until the calculation finishes.
   */
  public void setRoute(MapPoint start, MapPoint finish, MapView mapView) {
    if (null == start || null == finish || start.equals(finish)) {
      return;
    }

    createArrowShape();
    startPoint = start;
    requestedFinish = finish;
    enabled = false;
    calculateRoute(mapView);
  }

  /**
   * Turning it off also clears the route and the start, so a later enable begins again from a
   * first tap.
   */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
    Log.trace("CustomRouteOverlay", "cro setEnabled enabled=" + enabled);
    if (!enabled) {
      createArrowShape();
    }
  }

  /**
   * Clears start, finish and path, and bumps routeRequest so the result of any running calculation
   * is ignored.
   */
  private void createArrowShape() {
    routeRequest++;
    requestedFinish = null;
    previousPoint = finishPoint = startPoint = null;
    setRoute(null); // reset points

    if (null != routeMapView) {
      routeMapView.invalidate();
    }
  }

  public boolean isEnabled() {
    return enabled;
  }

  protected void onStartPointSelected(MapPoint point) {
  }

  protected void onFinishPointSelected(MapPoint point) {
  }

  protected void onRouteCalculated(List<MapPoint> result) {
  }

  @Override
  boolean onTapGeoPoint(GeoPoint point, int floorLevel, MapView parent) {
    boolean result = false;
    // Taps are ignored while disabled, which includes the time a calculation runs, so the finish
    // cannot change mid-request.
    if (enabled) {
      MapPoint mapPoint = findNearestPoint(point, floorLevel, parent);
      if (null != mapPoint) {
        result = handleRouteTap(mapPoint, floorLevel, parent);
      }
    }
    return result;
  }

  // first tap selects the start, second tap the finish and starts the calculation
  private boolean handleRouteTap(MapPoint mapPoint, int floorLevel, MapView parent) {
    if (null == startPoint) {
      startPoint = mapPoint;
      onStartPointSelected(startPoint);
      parent.invalidate();
    } else {
      // Points are compared by id, so tapping the start again does nothing and the tap is not
      // consumed.
      if (mapPoint.getId() == startPoint.getId()) {
        Log.trace("CustomRouteOverlay", "cro finish==start return");
        return false;
      }
      enabled = false;

      Log.trace("CustomRouteOverlay", "cro onTap enabled=false");

      requestedFinish = mapPoint;
      onFinishPointSelected(mapPoint);
      calculateRoute(parent);
    }
    return true;
  }

  private void calculateRoute(final MapView mapView) {
    final MapPoint start = startPoint;
    final MapPoint finish = requestedFinish;
    final int request = routeRequest;
    new AsyncTask<Void, Void, List<MapPoint>>() {
      protected List<MapPoint> doInBackground(Void... params) {
        try {
          return mapView.getRouter().calculate(start, finish, null);
        } catch (Exception exception) {
          Log.d("CustomRouteOverlay", exception.toString());
        }
        return null;
      }

      protected void onPostExecute(List<MapPoint> route) {
        // A reset happened after this request started, so the result is dropped and enabled is
        // left unchanged.
        if (request != routeRequest) {
          return;
        }
        if (null != route) {
          try {
            // Listeners get a copy because the route list is shortened below.
            onRouteCalculated(new ArrayList<MapPoint>(route));

            // For example, route [A, B, C] gives previousPoint B, finishPoint C and a drawn path
            // of [A, B]; route [A] gives previousPoint start and an empty path.
            previousPoint = (route.size() > 1 ? route.get(route.size() - 2)
                    : start );
            finishPoint = route.remove(route.size() - 1);
            setRoute(route);

            Log.trace("CustomRouteOverlay", "cro routeCalculated enabled=true");

          } catch (Exception exception) {
            Log.d("CustomRouteOverlay", exception.toString());
          }
        }
        // Re-enabled even when the router failed or returned null, so the user can tap again.
        enabled = true;
        invalidateMap(null);
      }

      protected void invalidateMap(Void result) {
        mapView.invalidate();
      }
    }.execute();
  }

  @Override
  void drawLevel(Canvas canvas, int level, MapView parent) {
    super.drawLevel(canvas, level, parent);
    routeMapView = parent;

    MapProjection projection = parent.getProjection();
    Point point = new Point();
    // Start marker: the wide light stroke is drawn first, then the narrower grey one over it,
    // leaving a thin light ring.
    if(startPoint != null && startPoint.getLevel() == level) {
      projection.geoToPoint(startPoint, point);
      canvas.drawPoint(point.x, point.y, highlightPaint);
      canvas.drawPoint(point.x, point.y, shadowPaint);
    }
    if(finishPoint != null && finishPoint.getLevel() == level && previousPoint != null) {
      projection.geoToPoint(finishPoint, point);
      float x = point.x;
      float y = point.y;
      Point previousScreenPoint = new Point();
      projection.geoToPoint(previousPoint, previousScreenPoint);
      float px = previousScreenPoint.x;
      float py = previousScreenPoint.y;
      // atan only covers -90 to 90 degrees, so 180 is added when the finish lies left of the
      // previous point. For example, previous (0,0) and finish (-10,0) gives 0, then 180, pointing
      // left.
      float rotationInDegree = (float) (180 * Math.atan((y - py) / (x - px)) / Math.PI);
      boolean rightSide = (x - px) >= 0;
      canvas.save();
      canvas.translate(x, y);
      canvas.rotate(rightSide ? rotationInDegree : (180 + rotationInDegree));

      //draw small marker for finish point
      canvas.drawPoint(0, 0, getBorderPaint());
      canvas.drawPoint(0, 0, getStrokePaint());

      //draw arrow
      Path arrow = new Path();
      // Triangle in local coordinates pointing along +x: tip at (-7,0) and back corners at
      // (-17,±12), so after rotation the tip sits 7 px before the finish.
      arrow.moveTo(-arrowInset, 0);
      arrow.lineTo(arrowBackX, arrowHalfWidth);
      arrow.lineTo(arrowBackX, -arrowHalfWidth);
      canvas.drawPath(arrow, createArrowPaint(getStrokePaint()));
      Paint borderArrowPaint = createArrowPaint(getBorderPaint());
      borderArrowPaint.setStyle(Paint.Style.STROKE);
      borderArrowPaint.setStrokeWidth(2);

      // The outline skips the back edge between (-17,7) and (-17,-7), where the route line enters.
      Path arrowBorder = new Path();
      arrowBorder.moveTo(-arrowInset, 0);
      arrowBorder.lineTo(arrowBackX, arrowHalfWidth);
      arrowBorder.lineTo(arrowBackX, arrowInset);

      arrowBorder.moveTo(arrowBackX, -arrowInset);
      arrowBorder.lineTo(arrowBackX, -arrowHalfWidth);
      arrowBorder.lineTo(-arrowInset, 0);

      canvas.drawPath(arrowBorder, borderArrowPaint);
      canvas.restore();
    }
  }

  @Override
  void onSegmentEnd(int level, MapProjection projection, Path path) {
    // Only on the finish's level, this extends the path toward the finish and stops
    // routeStrokeWidth short of it. For example, previous (0,0) and finish (30,40) gives length
    // 50-10=40, ending at (24,32).
    if(finishPoint.getLevel() == level) {
      Point pointF = projection.geoToPoint(finishPoint, null);
      Point endPath = projection.geoToPoint(previousPoint, null);

      float x = pointF.x, y = pointF.y;
      float px = endPath.x, py = endPath.y;
      float dx = (x - px), dy = (y - py);
      double tan = Math.atan(dy / dx);
      if (!(dx >= 0)) {
        tan += Math.PI;
      }
      float length = (float) Math.sqrt(dx * dx + dy * dy) - routeStrokeWidth;
      path.lineTo(px + (float) Math.cos(tan) * length, py + (float) Math.sin(tan) * length);
    }
  }

  private Paint createArrowPaint(Paint base) {
    Paint paint = new Paint(base);
    paint.setPathEffect(null);
    paint.setStyle(Paint.Style.FILL);
    return paint;
  }

  /**
   * Scans the floor's control points by squared planar distance, skipping SUBLOC_ENTRANCE points.
   * Returns null when no other point exists, and the first point found when there is a tie.
   */
  private MapPoint findNearestPoint(GeoPoint point, int floorLevel, MapView parent) {
    MapPoint nearestPoint = null;
    double minDistance2 = Double.POSITIVE_INFINITY;
    float x = point.getX();
    float y = point.getY();

    for (MapPoint mapPoint : parent.getBundle().getControlPoints(floorLevel)) {
      if (mapPoint.getPointType() == MapPoint.PointType.SUBLOC_ENTRANCE) {
        continue;
      }

      double distance2 = distanceSquared(mapPoint.getX(), mapPoint.getY(), x, y);
      if (distance2 < minDistance2) {
        minDistance2 = distance2;
        nearestPoint = mapPoint;
      }
    }
    return nearestPoint;
  }

  private static double distanceSquared(double x1, double y1, double x2, double y2) {
    return Math.pow((x1 - x2), 2) + Math.pow((y1 - y2), 2);
  }

  private static final float gapWidth = 5;
  private static final int arrowInset = 7;
  private static final int arrowBackX = -17;
  private static final int arrowHalfWidth = 12;

  private static final int routeColor = 0xffff0000;
  private static final int highlightColor = 0xffb3b3b3;
  private static final int routeStrokeWidth = 10;

  private final Paint shadowPaint;
  private final Paint highlightPaint;
}
