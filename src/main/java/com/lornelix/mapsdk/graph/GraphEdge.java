package com.lornelix.mapsdk.graph;

/**
 * An edge of a RoutingGraph. Subclasses carry their own weight; the graph may override it with
 * setEdgeWeight.
 */
public class GraphEdge {

    public GraphEdge() {
    }

    /**
     * 1 unless a subclass says otherwise.
     */
    public double getWeight() {
        return 1.0;
    }
}
