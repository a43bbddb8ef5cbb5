package com.lornelix.mapsdk.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A directed weighted graph. Vertices and edges are kept in the order they were added, so their
 * sets iterate the same way every time. Each edge object joins one source to one target.
 */
public class RoutingGraph<V, E extends GraphEdge> {

    private final Map<V, List<E>> outgoing = new LinkedHashMap<V, List<E>>();
    private final Set<E> edges = new LinkedHashSet<E>();
    private final Map<E, V> sources = new HashMap<E, V>();
    private final Map<E, V> targets = new HashMap<E, V>();
    private final Map<E, Double> weights = new HashMap<E, Double>();

    /**
     * The edge class is only a type token; edges are always created by the caller.
     */
    public RoutingGraph(Class<E> edgeClass) {
    }

    public boolean containsVertex(V vertex) {
        return outgoing.containsKey(vertex);
    }

    /**
     * Returns false when the vertex is already in the graph.
     */
    public boolean addVertex(V vertex) {
        if (vertex == null || outgoing.containsKey(vertex)) {
            return false;
        }
        outgoing.put(vertex, new ArrayList<E>());
        return true;
    }

    /**
     * Adds the edge from source to target. Both vertices must be in the graph; an edge already
     * added is not added again.
     */
    public boolean addEdge(V source, V target, E edge) {
        if (!containsVertex(source) || !containsVertex(target)) {
            throw new IllegalArgumentException("no such vertex");
        }
        if (edges.contains(edge)) {
            return false;
        }
        edges.add(edge);
        sources.put(edge, source);
        targets.put(edge, target);
        outgoing.get(source).add(edge);
        return true;
    }

    public void setEdgeWeight(E edge, double weight) {
        weights.put(edge, weight);
    }

    /**
     * The weight set with setEdgeWeight, else the edge's own weight.
     */
    double getEdgeWeight(E edge) {
        Double weight = weights.get(edge);
        return weight != null ? weight : edge.getWeight();
    }

    V getEdgeSource(E edge) {
        return sources.get(edge);
    }

    V getEdgeTarget(E edge) {
        return targets.get(edge);
    }

    List<E> outgoingEdgesOf(V vertex) {
        return outgoing.get(vertex);
    }

    public Set<V> vertexSet() {
        return Collections.unmodifiableSet(outgoing.keySet());
    }

    public Set<E> edgeSet() {
        return Collections.unmodifiableSet(edges);
    }
}
