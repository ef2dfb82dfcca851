/*
 * Static helpers that turn transaction conflict pairs into directed dependencies by consulting
 * TopologicalSort.checkCycle, and that build a DirectedGraph of TIDs from dependency lists for
 * cycle checks or topological ordering.
 */
package mdtc.impl.tsort;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import mdtc.api.transaction.data.TID;
import mdtc.api.transaction.data.TranConflictPair;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class TopologicalSortingService {
	
	private static final Logger logger = LogManager.getLogger(TopologicalSortingService.class);
	
	/**
	 * Nested unchecked exception wrapping another RuntimeException as its cause; it is a different
	 * type from the package-level SortAbortedException.
	 */
	public static class SortAbortedException extends RuntimeException {
		public SortAbortedException(RuntimeException ex) {
			super(ex);
		}
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Find all possible dependencies for a transaction without cycle having
	 */
	public static Set<TranDependency> findAcyclicDependencies(TID tranID, List<TranConflictPair> conflicts,
			Set<TranDependency> allDependencies) {
		// For each conflict, the edge tid1->tid2 is tried against all dependencies so far; if
		// checkCycle reports true, the reverse tid2->tid1 is kept. Otherwise tid2->tid1 is tried
		// and, if that reports true, tid1->tid2 is kept; if neither does, nothing is recorded for
		// the pair. Chosen edges also go into the caller's allDependencies, so later conflicts are
		// tested against earlier choices.
		Set<TranDependency> findDependencies = Sets.newHashSet();
		for (TranConflictPair conflict : conflicts) {
			List<TranDependency> lrDependencies = Lists.newArrayList(allDependencies);
			lrDependencies.add(new TranDependency(conflict.tid1, conflict.tid2));
			if (checkCycle(lrDependencies)) {
				TranDependency depndency = new TranDependency(conflict.tid2, conflict.tid1);
				allDependencies.add(depndency);
				findDependencies.add(depndency);
			} else {
				List<TranDependency> rlDependencies = Lists.newArrayList(allDependencies);
				rlDependencies.add(new TranDependency(conflict.tid2, conflict.tid1));
				if (checkCycle(rlDependencies)) {
					TranDependency depndency = new TranDependency(conflict.tid1, conflict.tid2);
					allDependencies.add(depndency);
					findDependencies.add(depndency);
				}
			}
		}
        logger.info("Conflict dependencies for " + tranID + " are: " + findDependencies);
		return findDependencies;
	}
	
	/**
	 * Null entries are skipped; an entry with a null target still adds its source as an isolated
	 * node.
	 */
	public static boolean checkCycle(List<TranDependency> dependencies) {
        DirectedGraph<TID> graph = new DirectedGraph<>();
        for (TranDependency dependency : dependencies) {
            if (dependency == null) {
                continue;
            }
            graph.addNode(dependency.from);
            if (dependency.to == null) {
                continue;
            }
            graph.addNode(dependency.to);
            graph.addEdge(dependency.from, dependency.to);
        }
        return TopologicalSort.checkCycle(graph);
	}

	/**
	 * Returns the TIDs placed before tid in the sorted order; if tid is absent, indexOf gives -1
	 * and the result is empty.
	 */
	@Deprecated
	public static List<TID> findDepended(TID tid, List<TranDependency> dependencies) {
		List<TID> sorted = Lists.newArrayList();
		try {
			sorted.addAll(sortTransactionDependencies(dependencies));
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
			sorted.addAll(sortTransactionDependencies(dependencies));
		}
		List<TID> depended = Lists.newArrayList();
		for (int i = 0; i < sorted.indexOf(tid); i++)
			depended.add(sorted.get(i));
		return depended;
	}

	/**
	 * Sorted by depending TID order
	 */
	@Deprecated
	public static List<TID> sortTransactionDependencies(List<TranDependency> tranDependencies) {
		DirectedGraph<TID> graph = new DirectedGraph<>();

		for (TranDependency dependency : tranDependencies) {
			if (dependency == null)
				continue;
			graph.addNode(dependency.from); // allow next in the last part of
											// chain iteration has to be an
											// isolated node in graph
			if (dependency.to == null)
				continue;
			graph.addNode(dependency.to);
			graph.addEdge(dependency.from, dependency.to);
		}
		return TopologicalSort.sort(graph);
	}
}
