/*
 * Builds a weighted routing graph from a map bundle and answers route queries over it. buildGraph
 * must run first: it adds a vertex for each point that is not a sublocation entrance, links
 * siblings on each level by a distance scaled to the floor's aspect ratio, then links stair
 * counterparts across levels with a fixed weight. The other methods find vertices by point id
 * through findVertex and run PathFinder over the shared graph for costs and paths. They then turn
 * an ordered list of ids into way points typed as control points or stairs, and routeOrder also
 * reads the router helper and bundle held in fields.
 */
package com.lornelix.mapsdk.map;

import android.util.Pair;

import com.lornelix.mapsdk.graph.GraphEdge;
import com.lornelix.mapsdk.graph.PathFinder;
import com.lornelix.mapsdk.graph.RoutingGraph;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Routing graph built from the points of a map bundle. Points become vertices, siblings on a
 * level are linked by their scaled distance and stair counterparts across levels by a fixed weight.
 * 
 * @deprecated
 *
 */
@Deprecated
final class DepracatedGraphProcessor {

	/**
	 * Weight of every stair counterpart link, however many levels apart the two stairs are.
	 */
	private static final float DEFAULT_WEIGHT = 100.0f;
	private RoutingGraph<CVertex, Edge> graph = new RoutingGraph<CVertex, Edge>(
			Edge.class);
	/**
	 * Kept from buildGraph so routeOrder can map ids back to points; subgraph copies it into the
	 * new processor.
	 */
	private MapBundle bundle;
	private RouterHelper routerHelper;

	public DepracatedGraphProcessor () 
	{

	}

	/**
	 * A null bundle is only stored. All vertices are added before any edge, because sibling and
	 * counterpart links find both ends by id.
	 */
	public void buildGraph(MapBundle bundle) {
		this.bundle = bundle;
		if (bundle != null)
		{
			for (int i = 0; i < bundle.getLevelCount(); i++) {
				MapFloor floor = bundle.getLevel(i);
				for (MapPoint point : floor.getPoints()) {
					// Sublocation entrances get no vertex, so sibling links that touch them are
					// dropped by the null check below.
					if (point.getPointType() != MapPoint.PointType.SUBLOC_ENTRANCE) {
						addVertex(point.getX(), point.getY(), point.getId(), point.getLevel());
					}
				}
			}

			for (int i = 0; i < bundle.getLevelCount(); i++) {
				MapFloor floor = bundle.getLevel(i);
				// get the width and height weights
				float minWH;
				// The smaller side divides both sides, so the shorter axis gets weight 1 and the
				// longer one the aspect ratio: for an 800 by 400 floor, wWeight is 2 and hWeight
				// is 1.
				if (floor.getWidth() < floor.getHeight()) {
					minWH = floor.getWidth();
				} else {
					minWH = floor.getHeight();
				}

				for (MapPoint point : floor.getPoints()) {
					for (MapPoint pointSibling : point.getSiblings()) {
						CVertex v1 = findVertex(point.getId());
						CVertex v2 = findVertex(pointSibling.getId());
						float wWeight = floor.getWidth() / minWH;
						float hWeight = floor.getHeight() / minWH;
						// Skips siblings that have no vertex, either because their id is 0 or
						// because they are sublocation entrances.
						if (v1 == null || v2 == null) {
							continue;
						}
						// The Edge stores the point's id as fromId and the sibling's as toId.
						// Example on the 800 by 400 floor: (0,0) and (3,4) scale to (0,0) and
						// (6,4), giving weight sqrt(52), about 7.21.
						addEdge(v1, v2, distance(v1.posX * wWeight, v1.posY * hWeight,
								v2.posX * wWeight, v2.posY * hWeight));
					}
				}		
			}

			// Runs last so both ends of every stair link already exist as vertices.
			linkCounterparts(bundle);
		}
	}


	/**
	 * Euclidean distance; for (0,0) and (3,4) it returns 5.
	 */
	public static float distance (float x1, float y1, float x2, float y2) {
		return (float)Math.sqrt((float)Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
	}

	/**
	 * Id 0 is taken as no point and skipped, and a vertex is added only if the graph does not
	 * already contain it.
	 */
	public void addVertex (float posX, float posY, int id, int level) 
	{
		if (id == 0)
			return;
		CVertex vertex = new CVertex (posX, posY, id, level);
		if (!graph.containsVertex(vertex)) {
			graph.addVertex(vertex);
		}
	}

	/**
	 * A null end is ignored without error. The weight is kept in the Edge, where pathCost and
	 * routeOrder read it, and is also set on the graph.
	 */
	public void addEdge(CVertex fromVertex, CVertex toVertex, float weight) {
		if (fromVertex != null && toVertex != null) {
			Edge edge = new Edge(fromVertex.id, toVertex.id, weight);
			graph.addEdge(fromVertex, toVertex, edge);
			graph.setEdgeWeight(edge, weight);
		}
	}

	/**
	 * Linear scan comparing ids only, so the probe's position and level do not matter. Returns
	 * null when no vertex has the id.
	 */
	public CVertex findVertex (int id) 
	{
		CVertex search = new CVertex (0, 0, id, 0);
		Iterator<CVertex> iter = graph.vertexSet().iterator();
		while(iter.hasNext()) {
			CVertex v = iter.next();
			if (v.matchesId(search)){
				return v;
			}
		}
		return null;
	}

	/**
	 * Vertex of the routing graph: map position, point id and level. As an inner class, each
	 * instance needs an enclosing processor.
	 */
	public class CVertex { 
		public float posX;
		public float posY;
		public int id;
		public int level;
		boolean matchesId (CVertex v) {
			return v.id == this.id ? true : false;
		}
		CVertex (float px, float py, int idti, int lvl) { posX = px; posY = py; level = lvl; id = idti; } 
	}

	/**
	 * Copy of a vertex for way point lists; it starts as a generic, unvisited point, and
	 * appendPath may retype it.
	 */
	public final class CWayPoint extends CVertex {
		public CWayPointType type;
		public boolean visited;
		public CWayPoint (CVertex v) {
			super(v.posX, v.posY, v.id, v.level);
			visited = false;
			type = CWayPointType.kWayPointTypeGenericPoint;
		}
		@Override
			public String toString()
		{
			return "CWayPoint id: " + this.id + " type: " + this.type;
		}
	}

	public enum CWayPointType {
		kWayPointTypeGenericPoint,
		kWayPointTypeControlPoint,	
		kWayPointTypeEntrance,
		kWayPointTypeExit,
		kWayPointTypeStair,
		kWayPointTypeUnknown
	}

	/**
	 * Keeps the ids of both ends so a path can be mapped back to vertices with findVertex;
	 * getWeight exposes the stored weight.
	 */
	final private class Edge extends GraphEdge { 
		@Override
			public double getWeight() {
			return weight;
		}

		public int fromId;
		public int toId;
		public float weight;
		Edge (int idfrom, int idto, float w) {
			fromId = idfrom;
			toId = idto;
			weight = w;
		}
	}

	/**
	 * For every stair point, walks its counterpart chain upward and then downward, linking the
	 * starting stair directly to each counterpart reached with DEFAULT_WEIGHT. A stair on level 0
	 * whose counterpart is on level 1, which in turn has one on level 2, gets edges to both, so
	 * crossing two floors costs the same as crossing one.
	 */
	void linkCounterparts(MapBundle bundle) {
		for (int i = 0; i < bundle.getLevelCount(); i++) {
			MapFloor floor = bundle.getLevel(i);

			// Add stairways to graph 
			for (MapPoint stairwayPoint : floor.getStairs()) {

				Integer level;
				MapPoint startPoint = stairwayPoint;

				// Iterate up through counterpart stairwayPoints
				level = floor.getLevel();
				// Stops when no counterpart lies on a level numbered higher than the current one;
				// the level grows strictly each pass, so the loop ends.
				while (true) {
					Pair<MapPoint, Integer> counterpart = findCounterpartAbove(startPoint, bundle, level);
					startPoint = counterpart.first;
					level = counterpart.second;
					if (startPoint != null) {
						CVertex v1 = findVertex(stairwayPoint.getId());
						CVertex v2 = findVertex(startPoint.getId());
						addEdge(v1, v2, DEFAULT_WEIGHT);
					} else {
						break;
					}
				}

				// Iterate down through counterpart stairwayPoints
				level = floor.getLevel();
				startPoint = stairwayPoint;
				while (true) {
					Pair<MapPoint, Integer> counterpart = findCounterpartBelow(startPoint, bundle, level);
					startPoint = counterpart.first;
					level = counterpart.second;
					if (startPoint != null) {
						CVertex v1 = findVertex(stairwayPoint.getId());
						CVertex v2 = findVertex(startPoint.getId());
						addEdge(v1, v2, DEFAULT_WEIGHT);
					} else {
						break;
					}
				}

			}
		}
	}

	/**
	 * Finds the counterpart stair point of the given point on a level above the given one.
	 */
	private Pair<MapPoint, Integer> findCounterpartAbove(MapPoint point, MapBundle bundle, Integer level) {
		// Returns the first counterpart found, in the point's counterpart order and then bundle
		// level order, among the stairs of any level numbered higher than level, together with
		// that level number. With no match, the point is null and level comes back unchanged.
		for (Integer counterpartId : point.getCounterparts()) {
			for (int i = 0; i < bundle.getLevelCount(); i++) {
				MapFloor l = bundle.getLevel(i);
				for (MapPoint stairwayPoint : l.getStairs()) {
					// Comparing an Integer with an int unboxes it, so the ids compare by value.
					if (stairwayPoint.getId() == counterpartId) {
						if (l.getLevel() > level) {
							level = l.getLevel();
							return new Pair<MapPoint, Integer>(stairwayPoint, level);
						}
					}
				}
		
			}
		}
		
		return new Pair<MapPoint, Integer>(null, level);
	}

	/**
	 * Same search as findCounterpartAbove, but for levels numbered strictly lower.
	 */
	private Pair<MapPoint, Integer> findCounterpartBelow(MapPoint point, MapBundle bundle, Integer level) {
		for (Integer counterpartId : point.getCounterparts()) {
			for (int i = 0; i < bundle.getLevelCount(); i++) {
				MapFloor l = bundle.getLevel(i);
				for (MapPoint stairwayPoint : l.getStairs()) {
					if (stairwayPoint.getId() == counterpartId) {
						if (l.getLevel() < level) {
							level = l.getLevel();
							return new Pair<MapPoint, Integer>(stairwayPoint, level);
						}
					}
				}
			}
		}
		
		return new Pair<MapPoint, Integer>(null, level);
	}

	/**
	 * Creates a subgraph including only the given points, linked by their path costs in this graph.
	 */
	public DepracatedGraphProcessor subgraph(Set<MapPoint> points) {
		// Vertices are copied by id from this graph. Each ordered pair then gets a direct edge
		// weighted by its full path cost in this graph, unless the cost is 0 (no path came back)
		// or infinite.
		DepracatedGraphProcessor subgraph = new DepracatedGraphProcessor();
		subgraph.routerHelper = this.routerHelper;
		subgraph.bundle = this.bundle;

		for (MapPoint point : points) {
			Integer pointId = Integer.valueOf(point.getId());
			CVertex vertex = findVertex(pointId);
			subgraph.addVertex(vertex.posX, vertex.posY, vertex.id, vertex.level);
		}
		Set<CVertex> vertexes = subgraph.graph.vertexSet();
		for (CVertex v1 : vertexes) {
			for (CVertex v2 : vertexes) {
				// Pairs of a vertex with itself are skipped.
				if (v1 == v2) {
					continue;
				}
				// The cost is computed on this graph, so the subgraph's vertices are looked up
				// here again by id.
				CVertex vertex1 = findVertex(v1.id);
				CVertex vertex2 = findVertex(v2.id);

				double cost = pathCost(vertex1, vertex2);
				if (cost != 0 && cost != Double.POSITIVE_INFINITY) {
					subgraph.addEdge(v1, v2, (float)cost);
				}
			}
		}

		return subgraph;
	}

	/**
	 * Sums the stored weights of the edges PathFinder returns between the two vertices. Returns 0
	 * when no edge list comes back, and subgraph reads that as no link.
	 */
	public double pathCost(CVertex source, CVertex dest) {
		double cost = 0.0;

		PathFinder<CVertex, Edge> path = 
			new PathFinder<CVertex, Edge>(graph, source, dest);
		if (path == null || path.getEdgeList() == null) {
			return 0.0; 
		}

		for (Edge e : path.getEdgeList()) {
			cost += e.weight;
		}

		return cost;
	}

	/**
	 * Greedy nearest-neighbour order: from sourceId it keeps moving to the unvisited vertex with
	 * the lightest direct edge from the current one. It expects such an edge from the current
	 * vertex to every unvisited one, which subgraph builds for connected pairs.
	 */
	public List<Integer> routeOrder(int sourceId) {

		List<Integer> route = new LinkedList<Integer>();
		Set<CVertex> pool = graph.vertexSet();
		List<Integer> unvisitedIds = new LinkedList<Integer>();

		// The source goes in first so get(0) starts the walk there; it is always the first id of
		// the route.
		unvisitedIds.add(Integer.valueOf(sourceId));
		for (CVertex vertex : pool) {
			if (vertex.id != sourceId) {
				unvisitedIds.add(vertex.id);
			}
		}

		Integer currentId = unvisitedIds.get(0);
		route.add(currentId);

		while (unvisitedIds.size() > 0) {
			int nextId = -1;
			float weight = Float.POSITIVE_INFINITY;
			// Find the closest vertex, by edge weight from the current one,
			// that is still in the unvisitedIds list.
			for (CVertex vertex : pool) {

				if (vertex.id == currentId)	{
					continue;
				}

				if (unvisitedIds.indexOf(vertex.id) != -1) {
					Edge edge = this.findEdge(currentId, vertex.id);
					if (edge.weight < weight) {
						weight = edge.weight;
						nextId = vertex.id;
					}
				}
			}

			// Push the point into the route list if the router helper includes it
			if (nextId != -1 && routerHelper.includePointToRoute(bundle.findById(nextId))) {
				route.add(Integer.valueOf(nextId));
			}

			// The current id is removed after the next one is chosen, so the list shrinks by one
			// each pass and the loop ends.
			unvisitedIds.remove(new Integer(currentId));

			int nextIndex = unvisitedIds.indexOf(new Integer(nextId));
			// With no next vertex, the walk jumps to the first remaining id. That id, like one the
			// helper rejects, becomes current without being added to the route.
			if (nextIndex == -1) {
				if (unvisitedIds.size() > 0) {
					currentId = unvisitedIds.iterator().next();
				}
			} else {
				currentId = unvisitedIds.get(nextIndex);
			}
		}

		return route;
	}

	/**
	 * Matches direction exactly: an edge stored from A to B is not returned for B to A. Returns
	 * null when there is none.
	 */
	public Edge findEdge(int sourceId, int destinationId) {
		Set<Edge> edges = graph.edgeSet();
		if (edges != null) {
			for (Edge edge : edges) {
				if (edge.fromId == sourceId && edge.toId == destinationId) {
					return edge;
				}
			}
		}
		return null;
	}

	/**
	 * The first id becomes the starting way point, and appendPath expands each consecutive pair
	 * into the vertices between them. A pair with no path adds nothing, so the output jumps over
	 * it.
	 */
	public List<CWayPoint> toWayPoints(List<Integer> routeList) {
		List<CWayPoint> wayPoints = new LinkedList<CWayPoint>();
		if (routeList != null && routeList.size() > 0) {
			Integer sourceId = routeList.get(0);
			CVertex sourceVertex = findVertex(sourceId);
			if (sourceVertex != null) {
				wayPoints.add(new CWayPoint(sourceVertex));
			}
		}
		for (int i = 0; i < routeList.size() - 1; i++) {
			Integer sourceId = routeList.get(i);
			Integer destinationId = routeList.get(i + 1);

			appendPath(sourceId, destinationId, wayPoints);
		}


		return wayPoints;
	}

	/**
	 * Appends the path's vertices after the current last way point without repeating it. That last
	 * point becomes a control point, both ends of any edge that changes level become stairs, and
	 * the final point becomes a control point unless it is a stair. Returns false and appends
	 * nothing when an id has no vertex or no path comes back; wayPoints must not be empty.
	 */
	public boolean appendPath(int sourceId, int destinationId, List<CWayPoint> wayPoints) {
		CVertex sourceVertex = findVertex(sourceId);
		CVertex destinationVertex = findVertex(destinationId);
		boolean res = false;
		List<Edge> edgeList = null;
		if (sourceVertex != null && destinationVertex != null) {
			edgeList = PathFinder.findPathBetween(graph, sourceVertex, destinationVertex);
			res = true;
		}

		if (edgeList == null) {
			res = false;
		}
		if (res) {

			Iterator <Edge> iter = edgeList.iterator();

			// Mark last point in list as a ControlPoint
			wayPoints.get(wayPoints.size() - 1).type = CWayPointType.kWayPointTypeControlPoint;

			while (iter.hasNext()) {
				Edge edge = iter.next();
				CVertex vertex = findVertex(edge.toId);
				CVertex fromVertex = findVertex(edge.fromId);
				if (fromVertex.level != vertex.level) {
					wayPoints.get(wayPoints.size() - 1).type = CWayPointType.kWayPointTypeStair;
				}
				wayPoints.add(new CWayPoint(vertex));
				if (fromVertex.level != vertex.level) {
					wayPoints.get(wayPoints.size() - 1).type = CWayPointType.kWayPointTypeStair;
				}
			}

			CWayPoint lastWayPoint = wayPoints.get(wayPoints.size() - 1);
			if (lastWayPoint.type != CWayPointType.kWayPointTypeStair) {
				lastWayPoint.type = CWayPointType.kWayPointTypeControlPoint;
			}
		}

		return res;
	}

	/**
	 * Writes the path's vertex ids in order: the from id of each edge, then the to id of the last
	 * one, so a path A-B-C adds A, B, C.
	 */
	public boolean collectPathIds(int source, int destination, List<Integer> ids) {
		CVertex sourceVertex = findVertex(source);
		CVertex destinationVertex = findVertex(destination);
		List<Edge> edgeList = null;
		boolean res = false;

		if (sourceVertex != null && destinationVertex != null) {
			edgeList = PathFinder.findPathBetween(graph, sourceVertex, destinationVertex);
			res = true;
		}

		if (edgeList == null) {
			res = false;
		}
		if (res) {
			Iterator<Edge> iter = edgeList.iterator();

			while (iter.hasNext()) {
				Edge edge = iter.next();
				ids.add(edge.fromId);
				if (!iter.hasNext()) {
					ids.add(edge.toId);
				}
			}
		}
		return res;
	}

	/**
	 * Must be set before routeOrder runs; subgraph passes it on.
	 */
	public void setRouterHelper (RouterHelper helper) {
		this.routerHelper = helper;
	}
}
