package mdtc.impl.tsort;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;

/**
 * Kahn's algorithm over a DirectedGraph.
 */
public class TopologicalSort {

	/**
	 * @return true when the graph has a cycle
	 */
	public static <T> boolean checkCycle(DirectedGraph<T> graph) {
		// Depends on sort throwing IllegalArgumentException for a cycle and for nothing else.
		try {
			sort(graph);
			return false;
		} catch (IllegalArgumentException e) {
			return true;
		}
	}

	/**
	 * Returns every node so that each edge goes from an earlier to a later node.
	 *
	 * @throws IllegalArgumentException when the graph has a cycle
	 */
	public static <T> List<T> sort(DirectedGraph<T> graph) {
		Map<T, Integer> inDegrees = Maps.newLinkedHashMap();
		for (T node : graph.nodes()) {
			// putIfAbsent keeps the count of a node already reached as an edge target earlier in
			// the loop.
			inDegrees.putIfAbsent(node, 0);
			for (T to : graph.edgesFrom(node)) {
				inDegrees.merge(to, 1, Integer::sum);
			}
		}
		// The ready nodes are served first in, first out, so ties come out in insertion order. An
		// empty graph yields an empty list.
		Deque<T> ready = new ArrayDeque<>();
		for (Map.Entry<T, Integer> entry : inDegrees.entrySet()) {
			if (entry.getValue() == 0) {
				ready.add(entry.getKey());
			}
		}
		List<T> sorted = Lists.newArrayList();
		while (!ready.isEmpty()) {
			T node = ready.poll();
			sorted.add(node);
			for (T to : graph.edgesFrom(node)) {
				if (inDegrees.merge(to, -1, Integer::sum) == 0) {
					ready.add(to);
				}
			}
		}
		// Nodes on a cycle never reach in-degree 0. For a→b and b→a, both keep 1, sorted stays
		// empty, and 0 != 2.
		if (sorted.size() != inDegrees.size()) {
			throw new IllegalArgumentException("The graph has a cycle");
		}
		return sorted;
	}
}
