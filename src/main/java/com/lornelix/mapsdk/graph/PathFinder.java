/*
 * Finds the cheapest directed route between two vertices of a RoutingGraph with Dijkstra's search.
 * The search runs once in the constructor and its result is kept as an unmodifiable edge list.
 * Costs come from the graph's getEdgeWeight, not from each edge's own getWeight. findPathBetween
 * is the one-call form for callers that need only the list.
 */
package com.lornelix.mapsdk.graph;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Least-cost directed path between two vertices of a RoutingGraph (Dijkstra; weights must not be
 * negative).
 */
public class PathFinder<V, E extends GraphEdge> {

    private final List<E> edgeList;

    public PathFinder(RoutingGraph<V, E> graph, V source, V target) {
        edgeList = findPath(graph, source, target);
    }

    /**
     * The path's edges from source to target in travel order; empty when source is target, null
     * when target cannot be reached or either vertex is not in the graph.
     */
    public List<E> getEdgeList() {
        return edgeList;
    }

    public static <V, E extends GraphEdge> List<E> findPathBetween(RoutingGraph<V, E> graph, V source, V target) {
        return new PathFinder<V, E>(graph, source, target).getEdgeList();
    }

    private static <V, E extends GraphEdge> List<E> findPath(RoutingGraph<V, E> graph, V source, V target) {
        if (source == null || target == null || !graph.containsVertex(source) || !graph.containsVertex(target)) {
            return null;
        }
        Map<V, Double> distances = new HashMap<V, Double>();
        Map<V, E> reachedBy = new HashMap<V, E>();
        Set<V> settled = new HashSet<V>();
        // A vertex can be queued several times as its distance improves. Older, larger entries are
        // not removed; they are skipped when polled.
        PriorityQueue<Entry<V>> queue = new PriorityQueue<Entry<V>>();
        distances.put(source, 0.0);
        queue.add(new Entry<V>(source, 0.0));
        while (!queue.isEmpty()) {
            V vertex = queue.poll().vertex;
            // add returns false for a vertex settled earlier, which marks this entry as stale.
            if (!settled.add(vertex)) {
                continue;
            }
            // With non-negative weights, the target's distance is final once it is polled, so the
            // search stops without exploring the rest of the graph.
            if (vertex.equals(target)) {
                break;
            }
            // Every queued vertex has an entry in distances, so unboxing here cannot meet null.
            double distance = distances.get(vertex);
            for (E edge : graph.outgoingEdgesOf(vertex)) {
                V next = graph.getEdgeTarget(edge);
                double nextDistance = distance + graph.getEdgeWeight(edge);
                Double known = distances.get(next);
                // Only a strictly smaller cost replaces a known one, so on a tie the first edge
                // found is kept. Example: with A to B costing 4, A to C costing 1 and C to B
                // costing 2, B first gets 4, then 3 through C, and reachedBy[B] becomes C to B.
                if (!settled.contains(next) && (known == null || nextDistance < known)) {
                    distances.put(next, nextDistance);
                    reachedBy.put(next, edge);
                    queue.add(new Entry<V>(next, nextDistance));
                }
            }
        }
        // An unsettled target means the queue ran dry before the target was reached.
        if (!settled.contains(target)) {
            return null;
        }
        LinkedList<E> path = new LinkedList<E>();
        V vertex = target;
        // Walks reachedBy back from the target, prepending each edge. When source equals target
        // the loop never runs and the list is empty.
        while (!vertex.equals(source)) {
            E edge = reachedBy.get(vertex);
            path.addFirst(edge);
            vertex = graph.getEdgeSource(edge);
        }
        return Collections.unmodifiableList(path);
    }

    private static class Entry<V> implements Comparable<Entry<V>> {
        final V vertex;
        final double distance;

        Entry(V vertex, double distance) {
            this.vertex = vertex;
            this.distance = distance;
        }

        @Override
        public int compareTo(Entry<V> other) {
            // Smaller distances compare lower, so the PriorityQueue hands out the nearest vertex
            // first.
            return Double.compare(distance, other.distance);
        }
    }
}
