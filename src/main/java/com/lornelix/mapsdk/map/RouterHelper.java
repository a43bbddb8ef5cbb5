package com.lornelix.mapsdk.map;

import java.util.Set;

/**
 * Tells the router which points a route must visit, and which of the points it reaches in turn
 * become stops of the route.
 */
public interface RouterHelper {

    /**
     * The points the route must visit. The router adds its start point, so the set must be
     * mutable.
     */
    Set<MapPoint> getPointsCloud();

    /**
     * Whether the point reached next is kept as a stop of the route.
     */
    boolean includePointToRoute(MapPoint point);
}
