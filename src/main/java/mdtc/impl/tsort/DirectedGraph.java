/*
 * Adjacency map that TopologicalSort reads; the linked map and sets keep nodes and edges in
 * insertion order, which makes sorts repeatable, and they drop duplicate nodes and edges.
 */
package mdtc.impl.tsort;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

public class DirectedGraph<T> {

	private final Map<T, Set<T>> edges = Maps.newLinkedHashMap();

	public void addNode(T node) {
		if (!edges.containsKey(node)) {
			edges.put(node, Sets.<T>newLinkedHashSet());
		}
	}

	/**
	 * from must already have been added with addNode.
	 */
	public void addEdge(T from, T to) {
		edges.get(from).add(to);
	}

	public Set<T> nodes() {
		return edges.keySet();
	}

	public Set<T> edgesFrom(T node) {
		return edges.get(node);
	}
}
