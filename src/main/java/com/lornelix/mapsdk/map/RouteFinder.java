/*
 * Finds a route between two map points over a graph built once from the map bundle, and returns
 * the MapPoints along it. Without a router helper, it asks the graph for the path ids from start
 * to end. With a helper, it orders the helper's point cloud plus the start through a subgraph,
 * then appends the exit nearest to the last ordered point, or the end point when the order is
 * empty. Ids become way points, and each way point is then looked up in the bundle.
 */
package com.lornelix.mapsdk.map;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

class RouteFinder {

    private MapBundle mapBundle;
    /**
     * getGraphProcessor builds this lazily and keeps it, so a later setMapBundle does not rebuild
     * it. The public helpers below read this field directly and rely on findRoute having built it
     * first.
     */
    private DepracatedGraphProcessor graphProcessor;


    public RouteFinder() {
    }

    public void setMapBundle(MapBundle mapBundle) {
        this.mapBundle = mapBundle;
    }

    public List<MapPoint> findRoute(MapPoint startPoint, MapPoint endPoint, RouterHelper routerHelper) {
        DepracatedGraphProcessor graphProcessor = getGraphProcessor();
        // Set before choosing a branch, so the graph sees the helper, or null, in both cases.
        graphProcessor.setRouterHelper(routerHelper);
        List<DepracatedGraphProcessor.CWayPoint> points;
        if (routerHelper != null) {
            points = findRouteWithHelper(startPoint, endPoint, routerHelper, graphProcessor);
        } else {
            points = findRouteWithoutHelper(startPoint, endPoint, graphProcessor);
        }

        // Each way point id is looked up in the bundle, keeping the graph's order.
        List<MapPoint> route = new ArrayList<MapPoint>(points.size());
        for (DepracatedGraphProcessor.CWayPoint point : points) {
            MapPoint mapPoint = mapBundle.findById(point.id);
            route.add(mapPoint);
        }

        return route;
    }

    private List<DepracatedGraphProcessor.CWayPoint> findRouteWithoutHelper(MapPoint startPoint, MapPoint endPoint, DepracatedGraphProcessor graphProcessor) {
        DepracatedGraphProcessor.CWayPoint startWayPoint = findWayPoint(startPoint.getId());
        DepracatedGraphProcessor.CWayPoint endWayPoint = findWayPoint(endPoint.getId());
        LinkedList<Integer> ids = new LinkedList<Integer>();

        graphProcessor.collectPathIds(startWayPoint.id, endWayPoint.id, ids);

        return toWayPoints(ids);
    }

    private List<DepracatedGraphProcessor.CWayPoint> findRouteWithHelper(MapPoint startPoint, MapPoint endPoint, final RouterHelper routerHelper, DepracatedGraphProcessor graphProcessor) {
        Set<MapPoint> cloud = routerHelper.getPointsCloud();
        // Adds the start to the very set the helper returned, so the route order begins from it.
        cloud.add(startPoint);
        List<Integer> routeOrder = graphProcessor.subgraph(cloud).routeOrder(startPoint.getId());

        int endId = endPoint.getId();

        if (routeOrder.size() > 0) {
            int exitId = routeOrder.get(routeOrder.size() - 1);
            // If the bundle has no exits, or none has a cost below infinity, endId passes through
            // unchanged.
            endId = findNearestExit(exitId, endId);
        }

        // The destination is appended after the ordered cloud, so an empty order still yields the
        // end point's id on its own.
        routeOrder.add(endId);

        List<DepracatedGraphProcessor.CWayPoint> wayPoints = graphProcessor.toWayPoints(routeOrder);

        return wayPoints;
    }

    public int findNearestExit(int exitId, int endId) {
        // A linear scan over all exits. For example, costs 12, 5 and 5 pick the second exit,
        // because a tie does not replace the current best.
        float dist = Float.POSITIVE_INFINITY;
        for (MapPoint point : mapBundle.getAllExits()) {
            DepracatedGraphProcessor.CVertex cVertex = graphProcessor.findVertex(exitId);
            DepracatedGraphProcessor.CVertex vertex = graphProcessor.findVertex(point.getId());
            float newDist = (float) graphProcessor.pathCost(cVertex, vertex);
            if (newDist < dist) {
                dist = newDist;
                endId = point.getId();
            }
        }

        return endId;
    }

    public DepracatedGraphProcessor.CWayPoint findWayPoint(int startPointId) {
        DepracatedGraphProcessor.CVertex v = graphProcessor.findVertex(startPointId);
        return v != null ? graphProcessor.new CWayPoint(v) : null;
    }

    /**
     * Ids with no vertex are dropped, so the result can be shorter than ids.
     */
    public List<DepracatedGraphProcessor.CWayPoint> toWayPoints(List<Integer> ids) {
        LinkedList<DepracatedGraphProcessor.CWayPoint> wayPointList = new LinkedList<DepracatedGraphProcessor.CWayPoint>();
        for (Integer pointId : ids) {
            DepracatedGraphProcessor.CVertex v = graphProcessor.findVertex(pointId);
            if (v != null) {
                wayPointList.add(graphProcessor.new CWayPoint(v));
            }
        }

        return wayPointList;
    }

    private DepracatedGraphProcessor getGraphProcessor() {
        if (graphProcessor == null) {
            graphProcessor = new DepracatedGraphProcessor();
            graphProcessor.buildGraph(mapBundle);
        }

        return graphProcessor;
    }
}
