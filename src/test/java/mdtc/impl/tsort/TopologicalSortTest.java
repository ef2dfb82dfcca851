/*
 * Checks TopologicalSort on small graphs of named nodes, covering both ordering and cycle
 * detection. It also checks that TopologicalSortingService.findAcyclicDependencies orders a
 * conflicting pair in the direction that keeps the known dependencies acyclic, and adds that
 * direction to the known set.
 */
package mdtc.impl.tsort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import mdtc.api.transaction.data.TID;
import mdtc.api.transaction.data.TranConflictPair;

import org.junit.Test;

public class TopologicalSortTest {

	private static DirectedGraph<String> graph(String... edges) {
		DirectedGraph<String> graph = new DirectedGraph<>();
		for (String edge : edges) {
			// An edge is written from>to, and both ends are added before the edge, so a node on
			// several edges is added once per edge.
			String[] ends = edge.split(">");
			graph.addNode(ends[0]);
			graph.addNode(ends[1]);
			graph.addEdge(ends[0], ends[1]);
		}
		return graph;
	}

	@Test
	public void sortPutsEveryNodeAfterThoseItDependsOn() {
		DirectedGraph<String> graph = graph("c>d", "a>b", "b>d", "a>c");
		// e has no edges but must still appear in the sort.
		graph.addNode("e");

		List<String> sorted = TopologicalSort.sort(graph);

		assertEquals(Sets.newHashSet("a", "b", "c", "d", "e"), Sets.newHashSet(sorted));
		assertEquals(5, sorted.size());
		for (String edge : new String[] { "c>d", "a>b", "b>d", "a>c" }) {
			String[] ends = edge.split(">");
			// For edge c>d, c's position must come before d's.
			assertTrue(edge, sorted.indexOf(ends[0]) < sorted.indexOf(ends[1]));
		}
		assertFalse(TopologicalSort.checkCycle(graph));
	}

	@Test
	public void cycleIsDetectedAndCannotBeSorted() {
		// x>a leads into the cycle a, b, c without being on it, and the graph still cannot be
		// sorted.
		DirectedGraph<String> graph = graph("a>b", "b>c", "c>a", "x>a");
		assertTrue(TopologicalSort.checkCycle(graph));
		try {
			TopologicalSort.sort(graph);
			fail("a cycle was sorted");
		} catch (IllegalArgumentException expected) {
		}
		// A self-loop counts as a cycle.
		assertTrue(TopologicalSort.checkCycle(graph("a>a")));
	}

	@Test
	public void resolverChoosesTheOrderThatKeepsDependenciesAcyclic() {
		TID t1 = new TID("1", 0, 1);
		TID t2 = new TID("2", 0, 1);
		TID t3 = new TID("3", 0, 1);
		Set<TranDependency> known = Sets.newHashSet(new TranDependency(t1, t3), new TranDependency(t3, t2));

		// t2 -> t1 would close a cycle over t3: the resolver orders t1 before t2 and remembers it
		Set<TranDependency> chosen = TopologicalSortingService.findAcyclicDependencies(t2,
				Lists.newArrayList(new TranConflictPair(t2, t1)), known);
		assertEquals(Sets.newHashSet(new TranDependency(t1, t2)), chosen);
		assertTrue(known.contains(new TranDependency(t1, t2)));

		// the same pair given the other way round gives the same order
		chosen = TopologicalSortingService.findAcyclicDependencies(t1,
				Lists.newArrayList(new TranConflictPair(t1, t2)), Sets.newHashSet(known));
		assertEquals(Sets.newHashSet(new TranDependency(t1, t2)), chosen);

		// unrelated transactions: either order is acyclic, nothing is chosen
		TID t4 = new TID("4", 0, 2);
		// With no known dependencies, neither direction can close a cycle.
		assertTrue(TopologicalSortingService.findAcyclicDependencies(t4,
				Lists.newArrayList(new TranConflictPair(t4, t3)), Sets.<TranDependency>newHashSet()).isEmpty());
	}
}
