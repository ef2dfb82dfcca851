/*
 * Runs a transaction's backward pass on one server. It repeatedly links the transaction to
 * incompatible local transactions on shared keys and waits until the transactions it depends on
 * have committed here. It then commits the transaction to the server's transaction cache, or
 * aborts it once the abort time has passed. For a multi-server transaction with recorded
 * dependencies and conflicts, it first asks the transaction resolver to settle the conflicts and
 * keeps waiting until onTranConflictsSolved is called. Each wait is a short timed condition that
 * wakeup can end early, and on exit the server wakes the transactions that depend on this one.
 */
package mdtc.impl.server;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import mdtc.api.transaction.core.ITransaction;
import mdtc.api.transaction.data.TID;
import mdtc.api.transaction.data.TranConflictPair;
import mdtc.api.transaction.message.CheckDependencyMessage;
import mdtc.impl.APIFactory;
import mdtc.impl.tsort.TranDependency;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

class BackwardPassHandler implements Runnable {

	private static final Logger logger = LogManager
			.getLogger(BackwardPassHandler.class);

	private final ITransaction transaction;
	private final Lock lock = new ReentrantLock();
	private final Condition condition = lock.newCondition();
	private final Server server;

	/**
	 * Set by run after it sends a check request and cleared from another thread by
	 * onTranConflictsSolved; it is volatile so the polling loop sees the change.
	 */
	private volatile boolean needToWaitConflictSolutions = false;
	/**
	 * True only while executeBP is inside its timed await, so wakeup signals only when a waiter
	 * exists.
	 */
	private volatile boolean isWaiting = false;

	public BackwardPassHandler(ITransaction transaction, Server server) {
		this.transaction = transaction;
		this.server = server;
	}

	public void onTranConflictsSolved() {
		needToWaitConflictSolutions = false;
	}

	/**
	 * Takes the lock because signalling a Condition requires holding its lock; clearing isWaiting
	 * turns a second wakeup before the next wait into a no-op.
	 */
	public void wakeup() {
		lock.lock();
		try {
			if (isWaiting) {
				condition.signal();
				isWaiting = false;
			}
		} catch (IllegalMonitorStateException e) {
			logger.error("Trying to wakeup a non-waiting BPHandler. Txn: "
					+ transaction);
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void run() {
		try {
			// Start of the abort deadline, measured across the whole pass including every wait.
			long start = System.currentTimeMillis();

			// check dependency
			if (transaction.getServers().size() > 1
					&& server.hasDependecyToOthers(transaction.getID())
					&& !transaction.getConflictedTransactions().isEmpty()) {
				List<TranConflictPair> conflictedPairs = getConflicts(transaction);

				if (!conflictedPairs.isEmpty()) {
					// The resolver is asked only when at least one pair exists; otherwise the pass
					// never waits for conflict solutions.
					server.send(new CheckDependencyMessage(transaction.getID(),
							server.getID(), APIFactory.getTxnResolverID(),
							conflictedPairs));
					needToWaitConflictSolutions = true;
				}
			}

			// Each iteration rescans and waits at most 5 ms, so this keeps polling until nothing
			// blocks or the deadline passes. Example: with an abort time of 1000 ms, a transaction
			// still blocked 1001 ms after start is aborted on the next check. A transaction
			// already committed here skips the loop.
			while (!transaction.hasCommittedOn(server.getID())) {
				if (System.currentTimeMillis() - start > APIFactory
						.getTransactionAbortTime()) {
					server.onAborted(transaction);
					break;
				}

				executeBP(transaction);
				if (needWaitDependedTransactions(transaction)
						|| needToWaitConflictSolutions) {
					continue;
				} else {
					server.commitToTxnCache(transaction);
					break;
				}
			}

			// Runs after a commit, an abort or an already committed state alike, so dependants
			// waiting on this transaction are released in each case.
			server.wakeupDependedTransactions(transaction);

		} catch (Throwable th) {
			// Catching Throwable keeps the executing thread alive; the error is only printed.
			th.printStackTrace();
		}
	}

	/**
	 * One step under the lock: an optional bounded wait, then a rescan of local transactions on
	 * the shared keys. The rescan repeats on every loop iteration, so transactions that arrived
	 * during the wait are also linked.
	 */
	private void executeBP(ITransaction transaction) {
		isWaiting = false;
		lock.lock();
		try {
			if (needWaitDependedTransactions(transaction)
					|| needToWaitConflictSolutions) {
				logger.debug(transaction.getID()
						+ " wait 10 ms for dependency.");
				isWaiting = true;
				// Returns after 5 ms or earlier on wakeup; the timeout result is ignored because
				// run re-checks the wait conditions itself.
				condition.await(5, TimeUnit.MILLISECONDS);
			}

			for (ITransaction localTran : server.getTransactions(
					transaction.keysOnServer(server.getID())).values()) {
				// Add dependency only if the two transactions are not
				// compatible
				if (ServerUtils.shouldAddDependency(transaction, localTran,
						server.getID())) {
					logger.debug(server.getCurrentViewStr()
							+ " Committed servers for "
							+ localTran
							+ " : "
							+ localTran
									.getCommittedServers());
					TranDependency dependency = new TranDependency(localTran
							.getID(), transaction.getID());
					// Checking the server's record first keeps repeated rescans from adding the
					// same depended and dependant links and the same dependency again.
					if (!server.hasDependency(dependency)) {
						transaction.addDepended(localTran.getID(),
								"From BackwarodPass");
						localTran.addDependant(transaction.getID());
						server.addDependency(dependency);
					} else {
						logger.debug(server.getCurrentViewStr()
								+ "Can not add transaction dependency '"
								+ localTran.getID() + "-"
								+ transaction.getID()
								+ " since there an reversed dependency '"
								+ transaction.getID() + "-"
								+ localTran.getID() + "' already exist.");
					}
				} else {
					// A compatible transaction may still conflict; only this transaction records
					// the conflict here, and getConflicts later turns these into resolver
					// requests.
					if (transaction.isConflict(localTran, server.getID())) {
						transaction.addConflict(localTran.getID());
					}
				}
			}
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			// Restores the interrupt flag so the thread still reports it; the finally block
			// releases the lock.
			Thread.currentThread().interrupt();
			return;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Builds (this transaction, conflicted TID) pairs for the resolver. A conflicted TID that is
	 * not already among this transaction's depended ones always yields a pair, and an empty result
	 * means no check is sent.
	 */
	private List<TranConflictPair> getConflicts(ITransaction transaction) {
		List<TranConflictPair> conflictedPairs = Lists.newArrayList();
		for (TID conflictedTID : transaction.getConflictedTransactions()) {
			ITransaction conflicted = server.getTransaction(conflictedTID);
			if (!transaction.getDepenedTransactions().contains(conflictedTID)) {
				conflictedPairs.add(new TranConflictPair(transaction.getID(),
						conflictedTID));
			} else if (conflicted != null
					&& conflicted.getDepenedTransactions().contains(conflictedTID)) {
				// don't need to do anything
			} else {
				conflictedPairs.add(new TranConflictPair(transaction.getID(),
						conflictedTID));
			}
		}

		return conflictedPairs;
	}

	/**
	 * Returns true at the first depended transaction that is known here and not yet committed on
	 * this server. Depended transactions not yet added to this server do not cause a wait, and an
	 * empty depended set returns false.
	 */
	private boolean needWaitDependedTransactions(ITransaction transaction) {

		Iterator<TID> iter = transaction.getDepenedTransactions().iterator();
		while (iter.hasNext()) {
			TID tranID = iter.next();
			ITransaction tran = server.getTransaction(tranID);

			// The depended transaction may not have been added to this
			// server yet.
			if (tran == null) {
				logger.debug(server.getCurrentViewStr() + " Dependency "
						+ tranID + " is not found from server " + server.getID());
				continue;
			}

			if (!tran.hasCommittedOn(server.getID())) {
				logger.info(server.getCurrentViewStr() + " TranID="
						+ transaction.getID()
						+ " need to wait for depended TranID=" + tranID);
				return true;
			}
		}
		return false;
	}
}
