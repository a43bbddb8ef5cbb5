/*
 * Finds routes between points of one map bundle, optionally consulting a helper supplied by the
 * caller.
 */
package com.lornelix.mapsdk.map;

import java.util.List;

public class Router {
    private RouteFinder calculator;
    private SiblingRouterHelper graph;

    Router(MapBundle bundle) {
        calculator = new RouteFinder();
        calculator.setMapBundle(bundle);
        graph = new SiblingRouterHelper();
        graph.setMapBundle(bundle);
    }

    /**
     * A given helper becomes the base of the shared sibling helper, which keeps it after the call;
     * without one, the finder gets no helper.
     */
    public List<MapPoint> calculate(MapPoint source, MapPoint destination, RouterHelper routerHelper) {
        List<MapPoint> route = null;
        if(routerHelper != null) {
            graph.setBaseHelper(routerHelper);
            route = calculator.findRoute(source, destination, graph);
        } else {
            route = calculator.findRoute(source, destination, null);
        }
        return route;
    }
}
