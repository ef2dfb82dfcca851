/*
 * Tracks the dependencies a server knows of and forwards each new one to the transaction resolver.
 * Dependencies live in a priority queue ordered by TranDependencyComparator. onGCDependency
 * removes those whose transactions are gone, or committed here and issued long enough before the
 * current view. hasDependecyToOthers and hasDependency answer the backward pass's questions by
 * scanning the same queue.
 */
package mdtc.impl.server;

import java.util.Iterator;
import java.util.concurrent.PriorityBlockingQueue;

import mdtc.api.transaction.core.ITransaction;
import mdtc.api.transaction.data.TID;
import mdtc.api.transaction.data.TranDependencyComparator;
import mdtc.api.transaction.message.AddDependencyMessage;
import mdtc.impl.APIFactory;
import mdtc.impl.tsort.TranDependency;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DependencyManager {

	private static final Logger logger = LogManager
			.getLogger(DependencyManager.class);

	private final Server server;
	/**
	 * 1000 is only the initial capacity, and the queue grows as needed; contains and the lookups
	 * below scan it linearly.
	 */
	private final PriorityBlockingQueue<TranDependency> allTranDependencies;

	public DependencyManager(Server server) {
		this.server = server;
		allTranDependencies = new PriorityBlockingQueue<>(1000,
				new TranDependencyComparator());
	}

	public void addDependency(TranDependency dependency) {
		// Only a dependency not yet queued is stored and sent, so the resolver gets each one once
		// from this manager.
		if (!allTranDependencies.contains(dependency)) {
			allTranDependencies.add(dependency);

			logger.info(server.getCurrentViewStr() + " Add dependency: "
					+ dependency);
			server.send(new AddDependencyMessage(server.getID(), APIFactory
					.getTxnResolverID(), dependency));
		}
	}

	public void onGCDependency(int vid) {
		// The queue's iterator is weakly consistent, so dependencies added during the sweep may or
		// may not be visited; iter.remove deletes the visited element from the queue.
		Iterator<TranDependency> iter = allTranDependencies.iterator();
		while (iter.hasNext()) {
			TranDependency tranDependency = iter.next();
			if (canGC(tranDependency, vid)) {
				logger.debug("GC TranDependency: " + tranDependency);
				iter.remove();
			}
		}
	}

	/**
	 * Removable when both transactions are unknown here, or the known ones have committed here and
	 * were issued more than twice the execution delay in views ago. Example: a delay of 3 and
	 * issued view 10 give 10 + 6 = 16, so removal starts at view 17.
	 */
	private boolean canGC(TranDependency tranDependency, int currentVID) {
		ITransaction fromTran = server.getTransaction(tranDependency.from);
		ITransaction toTran = server.getTransaction(tranDependency.to);

		// Case 1: both transaction dependencies information are removed
		if (fromTran == null && toTran == null) {
			return true;
		}

		// Case 2: From transaction information is not available
		if (fromTran == null && toTran.hasCommittedOn(server.getID())) {
			// Reached only with toTran non-null, since Case 1 has already returned when both are
			// null.
			if (toTran.getID().issuedViewID
					+ 2 * APIFactory.getTransactionExecutionDelay() < currentVID) {
				return true;
			}
		}

		// Case 3: To transaction information is not available
		if (toTran == null && fromTran.hasCommittedOn(server.getID())) {
			// Reached only with fromTran non-null, for the same reason as Case 2.
			if (fromTran.getID().issuedViewID + 2
					* APIFactory.getTransactionExecutionDelay() < currentVID) {
				return true;
			}
		}

		// Case 4: Both transactions are done
		if (fromTran != null && fromTran.hasCommittedOn(server.getID())
				&& toTran != null && toTran.hasCommittedOn(server.getID())) {
			if (toTran.getID().issuedViewID + 2
					* APIFactory.getTransactionExecutionDelay() < currentVID
					&& fromTran.getID().issuedViewID + 2
							* APIFactory.getTransactionExecutionDelay() < currentVID) {
				return true;
			}
		}

		return false;
	}

	/**
	 * True when tid is the 'to' end of any stored dependency, meaning the transaction depends on
	 * another one; false for an empty queue.
	 */
	public boolean hasDependecyToOthers(TID tid) {
		for (TranDependency dependency : allTranDependencies) {
			if (tid.equals(dependency.to)) {
				return true;
			}
		}
		return false;
	}

	public boolean hasDependency(TranDependency dependency) {
		return allTranDependencies.contains(dependency);
	}
}
