/*
 * Wraps a base RouterHelper so that routing uses sibling points instead of the base helper's
 * points. getPointsCloud replaces each base point with every bundle point that lists it among its
 * siblings, and records the reverse link. includePointToRoute then answers through that record, so
 * it must follow a call to getPointsCloud.
 */
package com.lornelix.mapsdk.map;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class SiblingRouterHelper implements RouterHelper {

    private MapBundle mapBundle;
    private RouterHelper baseHelper;
    private Map<MapPoint, Set<MapPoint>> siblingsByPoint = new HashMap<MapPoint, Set<MapPoint>>();

    public SiblingRouterHelper() {
    }

    public void setMapBundle(MapBundle mapBundle) {
        this.mapBundle = mapBundle;
    }

    public void setBaseHelper(RouterHelper baseHelper) {
        this.baseHelper = baseHelper;
    }

    @Override
    public Set<MapPoint> getPointsCloud() {
        // Cleared first, so links from an earlier cloud don't carry into this one.
        siblingsByPoint.clear();
        Set<MapPoint> set = new HashSet<MapPoint>();
        for (MapPoint mapPoint : baseHelper.getPointsCloud()) {
            Set<MapPoint> siblings = findSiblingsOf(mapPoint);
            for (MapPoint sibling : siblings) {
                Set<MapPoint> mappedPoints = null;
                if (siblingsByPoint.containsKey(sibling)) {
                    mappedPoints = siblingsByPoint.get(sibling);
                } else {
                    mappedPoints = new HashSet<MapPoint>();
                    siblingsByPoint.put(sibling, mappedPoints);
                }
                // One sibling can stand for several base points, so each key keeps a set.
                mappedPoints.add(mapPoint);
            }
            set.addAll(siblings);
        }
        return set;
    }

    private Set<MapPoint> findSiblingsOf(MapPoint point) {
        Set<MapPoint> siblings = new HashSet<MapPoint>();
        // Scans the whole bundle for each base point, so the cost grows with cloud size times
        // point count.
        for (MapPoint p : mapBundle.getAllPoints()) {
            if (p.getSiblings().contains(point)) {
                siblings.add(p);
            }
        }

        return siblings;
    }

    @Override
    public boolean includePointToRoute(MapPoint mapPoint) {
        boolean included = false;
        for (MapPoint point : getMappedPoints(mapPoint)) {
            // |= asks the base helper about every mapped point rather than stopping at the first
            // true.
            included |= baseHelper.includePointToRoute(point);
        }
        return included;
    }

    private Set<MapPoint> getMappedPoints(MapPoint mapPoint) {
        return siblingsByPoint.get(mapPoint);
    }
}
