/*
 * Finds sub-location entrance points that match a requested id. Which id is compared depends on
 * the bundle version: mapId from 2.0 up, locationId above 1.0, and sublocId otherwise. Points of
 * any other type never match.
 */
package com.lornelix.mapsdk.map;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MapUtils {
    private static final float LEGACY_VERSION_THRESHOLD = 1.0f;
    private static final float VERSION_2_THRESHOLD = 2.0f;

    /**
     * Scans every point of the bundle and returns all matches, not only the first.
     */
    public static Set<MapPoint> getPointsFromBundle(MapBundle bundle, Integer mapId, Integer locationId, Integer sublocId) {
        Set<MapPoint> mapPoints = new HashSet<MapPoint>();
        for (MapPoint mapPoint : bundle.getAllPoints()) {
            if (checkPointLocation(mapPoint, mapId, locationId, sublocId)) {
                mapPoints.add(mapPoint);
            }
        }
        return mapPoints;
    }

    /**
     * Chooses one id list by the bundle's version and ignores the other two. Each id contributes
     * at most its first matching point. Example: at version 1.5 only locationIds is read.
     */
    public static Set<MapPoint> getPointsFromBundle(MapBundle bundle, List<Integer> mapIds, List<Integer> locationIds, List<Integer> sublocIds) {
        Set<MapPoint> mapPoints = new HashSet<MapPoint>();
        if (bundle.getVersion() >= VERSION_2_THRESHOLD) {
            for(Integer mapId : mapIds) {
                MapPoint mapPoint = getPointFromBundle(bundle, mapId, null, null);
                if (mapPoint != null) {
                    mapPoints.add(mapPoint);
                }
            }
        } else if (bundle.getVersion() > LEGACY_VERSION_THRESHOLD) {
            for(Integer locationId : locationIds) {
                MapPoint mapPoint = getPointFromBundle(bundle, null, locationId, null);
                if (mapPoint != null) {
                    mapPoints.add(mapPoint);
                }
            }
        } else {
            for(Integer sublocationId : sublocIds) {
                MapPoint mapPoint = getPointFromBundle(bundle, null, null, sublocationId);
                if (mapPoint != null) {
                    mapPoints.add(mapPoint);
                }
            }
        }
        return mapPoints;
    }


    /**
     * Returns the first match in getAllPoints order, or null when nothing matches.
     */
    public static MapPoint getPointFromBundle(MapBundle bundle, Integer mapId, Integer locationId, Integer sublocId) {
        for (MapPoint mapPoint : bundle.getAllPoints()) {
            if (checkPointLocation(mapPoint, mapId, locationId, sublocId)) {
                return mapPoint;
            }
        }
        return null;
    }

    public static boolean checkPointLocation(MapPoint mapPoint, Integer mapId, Integer locationId, Integer sublocId) {
        // Exactly 1.0 falls into the sublocation branch, because the location test is strictly
        // greater than 1.0. In the version 2 branch the mapId is compared even when the given id
        // is null.
        return mapPoint.getPointType() == MapPoint.PointType.SUBLOC_ENTRANCE &&
                (mapPoint.getMapBundle().getVersion() >= VERSION_2_THRESHOLD
                    ? mapPoint.getMapId().equals(mapId)
                    : (mapPoint.getMapBundle().getVersion() > LEGACY_VERSION_THRESHOLD
                        ? (locationId != null && mapPoint.hasLocation(locationId))
                        : (sublocId != null && mapPoint.hasSublocation(sublocId))));
    }
}
