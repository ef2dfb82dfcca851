/*
 * Collects per-datacenter copies of each transaction, keyed by TID, and settles each one in one of
 * three ways: by majority vote, by a fast path when no conflicting uncommitted keys exist, or by
 * abort after too many views pass. onMajorityVoteMessage fills a TID-ordered map, and a background
 * Voter thread repeatedly calls doMajorityVote, which walks that map from its smallest TID and
 * stops at the first one not yet ready. Winners go to the coordinator's onMajorityVoteDone and,
 * when this node's copy lost, to the CatchupService; aborted transactions are reported to their
 * first server. A shared done-set keeps settled TIDs from being queued again.
 */
package mdtc.impl.transaction.cosistency;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

import mdtc.api.transaction.core.IView;
import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.data.TID;
import mdtc.api.transaction.message.AbortMessage;
import mdtc.api.transaction.message.MajorityVoteMessage;
import mdtc.api.transaction.roles.ICoordinator;
import mdtc.impl.APIFactory;
import mdtc.impl.transaction.Transaction;
import mdtc.impl.view.IViewListener;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class MajorityVoteService implements IViewListener {

    private static final Logger logger = LogManager.getLogger(MajorityVoteService.class);

    /**
     * Received copies per TID; the skip-list keeps keys in TID order, so firstEntry yields the
     * smallest pending TID.
     */
    private final ConcurrentSkipListMap<TID, List<MajorityVoteTransaction>> mvTransactions;
    private final ICoordinator coordinator;
    private final CatchupService cactchupService;
    /**
     * View recorded when the coordinator's own copy arrives (non-null vid); a TID must be present
     * here before it can be voted.
     */
    private final Map<TID, Integer> txnCommittedView;
    /**
     * TIDs already voted, fast-committed or aborted; later messages for them return early.
     */
    private final Set<TID> doneMajorityVoteTxnIds;

    private final int numOfDC;

    public final static int MV_INTERVAL_MS = APIFactory.getMajorityVoteCheckerIntervalMs();
    private volatile boolean stopVoter = false;

    private final Voter voter;

    private class Voter extends Thread {

        public Voter() {
            super(MajorityVoteService.class.getSimpleName() + "-Voter");
        }

        @Override
        public void run() {
            // The loop ends only after stop sets the flag; an exception is logged, skips the sleep
            // for that pass, and the loop continues.
            while (!stopVoter)
                try {
                    if (!doMajorityVote(coordinator.getCurrentView().getID())) {
                        Thread.sleep(MV_INTERVAL_MS); // majority sleep only when not performed
                    }
                } catch (Exception e) {
                    logger.error("Dispatcher on exception", e);
                }
        }
    }

    public MajorityVoteService(ICoordinator server) {
        this.coordinator = server;
        this.cactchupService = new CatchupService(server);
        this.mvTransactions = new ConcurrentSkipListMap<TID, List<MajorityVoteTransaction>>();
        this.txnCommittedView = Maps.newConcurrentMap();
        this.doneMajorityVoteTxnIds = Sets.newConcurrentHashSet();
        this.numOfDC = APIFactory.getNumOfDC();
        this.voter = new Voter();
    }

    /**
     * This method and doMajorityVote synchronize on the service, so lists are never appended while
     * a vote pass reads them. A non-null vid marks the coordinator's own copy, stored unconverted;
     * copies from other nodes go through convertAsLocal first.
     */
    public synchronized void onMajorityVoteMessage(MajorityVoteMessage message, Integer vid) {
        TID tid = message.getTransaction().getID();
        if (doneMajorityVoteTxnIds.contains(tid))
            return;
        if (vid != null) {
            txnCommittedView.put(tid, vid);
            //quick vote when there are no conflicted uncommitted keys
            if (checkAndVoteIfNoCondflicts(message)) // done if no conflicts
                return;
        }

        // A new list is created for the first copy of a TID; the put below stores it, and for an
        // existing list it simply re-puts the same object.
        List<MajorityVoteTransaction> transactions = mvTransactions.get(tid);
        if (transactions == null)
            transactions = new ArrayList<MajorityVoteTransaction>();
        logger.debug("{" + tid + "} [ReceivedMajorityVote] from " + (vid != null ? "coordinator" :  message.getSenderID()) + ", txn servers: " + message.getTransaction().getServers());
        transactions.add(new MajorityVoteTransaction(message.getSenderID(), 
                vid != null ? message.getTransaction() : coordinator.convertAsLocal(message.getTransaction())));
        mvTransactions.put(tid, transactions);
    }

    /**
     * Fast path: with no conflicting uncommitted keys, the TID is marked done, queued copies are
     * dropped and the local copy goes straight to onMajorityVoteDone without waiting for other
     * datacenters.
     */
    private boolean checkAndVoteIfNoCondflicts(MajorityVoteMessage message) {
        Transaction txn = message.getTransaction();
        TID tid = txn.getID();
        if (!coordinator.hasConflictedUncommittedKeys(txn)) {
            doneMajorityVoteTxnIds.add(tid); 
            mvTransactions.remove(tid);
            logger.debug("(View " + coordinator.getCurrentView().getID() + ") {" + tid + "} [FastNoConflictedMVDone].");
            coordinator.onMajorityVoteDone(txn);
            return true;
        }
        return false;
    }

    public void start() {
        voter.start();
    }

    public void stop() {
        // The Voter reads the volatile flag at its next loop check, so it may finish one pass or
        // one sleep first.
        stopVoter = true;
    }

    @Override
    public void onViewChanged(IView view) {
    }

    @Override
    public void onGCDependency(IView view) {
    }

    /**
     * Returns true when at least one TID was voted or aborted, which makes the Voter run again
     * without sleeping.
     */
    protected synchronized boolean doMajorityVote(int currentVID) {
        boolean hasVoted = false;
        try {

            Set<Transaction> tobeAborted = Sets.newConcurrentHashSet();
            Map.Entry<TID, List<MajorityVoteTransaction>> entry = mvTransactions.firstEntry();

            // Only TIDs whose expected vote view has been reached are considered; since keys are
            // ordered, a head that is neither votable nor abortable blocks every later TID in this
            // pass.
            while (entry != null && entry.getKey().expectedVoteView() <= currentVID) {
                TID tid = entry.getKey();
                // must have committed by this DC
                if (txnCommittedView.containsKey(tid) && 2 * entry.getValue().size() > this.numOfDC) {
                    doMajorityVote(tid, Lists.newArrayList(entry.getValue()));
                    mvTransactions.remove(tid);
                    hasVoted = true;
                } else if (abortTxn(tid, mvTransactions.get(tid))) {// abort
                    logger.debug("[AbortInMajorityVote] Txn " + tid + " is aborted, ExecutionView="
                            + tid.expectedExecutionView() + ", VoteView=" + tid.expectedVoteView() + ", ExecutionOffset=" + tid.executionOffset);
                    doneMajorityVoteTxnIds.add(tid); // ensure removed, not to be put back again if enqueued
                    List<MajorityVoteTransaction> vts = mvTransactions.remove(tid);
                    // The first received copy stands for the transaction when reporting the abort.
                    if (vts != null && vts.get(0) != null)
                        tobeAborted.add(vts.get(0).transaction);
                    hasVoted = true;
                } else {
                    break; // nothing left for voting
                }
                entry = mvTransactions.firstEntry(); // possibly not the previous head
            }

            // tell all aborted transactions to head DC
            for (Transaction txn : tobeAborted) {
                // Each aborted transaction is reported to its first server; one without a first
                // server is logged and skipped.
                NodeID headServer = txn.getFirstServer();
                if (headServer == null) {
                    logger.warn(
                            "[MajorityVote.Abort] Could not find head server of txn: {" + txn.getID() + "}, servers: " + txn.getServers());
                    continue;
                }
                logger.trace("Send Aborted txn: " + txn + " to head server " + headServer);
                coordinator.send(new AbortMessage(coordinator.getID(), txn.getFirstServer(), txn));
            }
        } catch (Throwable t) {
            logger.error("Error on majorityVote: " + t);
            t.printStackTrace();
        }
        return hasVoted;
    }

    /**
     * Aborts once more views have passed since the expected vote view than abort time divided by
     * view length; with 3000 and 1000 that quotient is 3, so the TID aborts when the current view
     * is 4 or more past its vote view.
     */
    private boolean abortTxn(TID tid, List<MajorityVoteTransaction> txns) {
        int currentView = coordinator.getCurrentView().getID();
        if (currentView - tid.expectedVoteView() > APIFactory.getMajorityVoteAbortTime() / APIFactory.getViewLength()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Marks the TID done before notifying the coordinator. If the winner has no servers, the first
     * non-empty server list among the copies is added into it. Then the first copy sent by this
     * node decides catch-up: if its dependencies differ from the winner's, the winner is pushed
     * through the CatchupService; either way the scan stops there.
     */
    private void doMajorityVote(TID tid, List<MajorityVoteTransaction> transactions) {
        MajorityVoteTransaction result = findMajorityResult(transactions);
        doneMajorityVoteTxnIds.add(tid); 
        
        // defense the committed majority's servers empty bug
        if (result.transaction.getServers().isEmpty()) {
            logger.error("Txn {" + tid + "} not has servers " + result.transaction);
            for (MajorityVoteTransaction mvTran : transactions)
                if (!mvTran.transaction.getServers().isEmpty()) {
                    result.transaction.getServers().addAll(mvTran.transaction.getServers());
                    break;
                }
        }
        coordinator.onMajorityVoteDone(result.transaction);
        logger.debug("(View " + coordinator.getCurrentView().getID()+ ") {" + tid + "} [DoneMajorityVote].");
        for (MajorityVoteTransaction transaction : transactions) {
            if (transaction.lastNodeID.equals(this.coordinator.getID()) && !result.equals(transaction)) {
                cactchupService.onCatchup(result);
                break;
            }
            if (transaction.lastNodeID.equals(this.coordinator.getID())) {
                logger.trace(
                        "Majority vote result for {" + transaction.transaction.getID() + "} is same as current DC.");
                break;
            }
        }
    }

    /**
     * Groups copies by the hash code of their dependency collection and takes the largest group,
     * starting from the highest-hash group and switching only to a strictly larger one. That group
     * wins if it holds more than half the copies under integer division: 2 of 3 wins (2 > 1), but
     * 2 of 4 does not (2 > 2 fails), and then the copy that sorts first among all copies is taken
     * instead.
     */
    private MajorityVoteTransaction findMajorityResult(List<MajorityVoteTransaction> transactions) {
        TreeMap<Integer, List<MajorityVoteTransaction>> dependencyMap = Maps.newTreeMap();
        for (MajorityVoteTransaction transaction : transactions) {
            int dependencyHash = transaction.transaction.getDepenedTransactions().hashCode();
            if (dependencyMap.get(dependencyHash) == null)
                dependencyMap.put(dependencyHash, new ArrayList<MajorityVoteTransaction>());
            dependencyMap.get(dependencyHash).add(transaction);
        }
        if (dependencyMap.lastEntry().getValue() == null)
            throw new RuntimeException("Null dependencyMap.lastEntry() dependencyMap.size="+dependencyMap.size());
        List<MajorityVoteTransaction> majorities = dependencyMap.lastEntry().getValue();
        for (List<MajorityVoteTransaction> group : dependencyMap.values())
            if (group.size() > majorities.size())
                majorities = group;
        if (majorities.size() > transactions.size() / 2) {
            Collections.sort(majorities, new MajorityComparator());
            return majorities.get(0);
        } else {
            Collections.sort(transactions, new MajorityComparator());
            return transactions.get(0);
        }
    }

    /**
     * Orders copies by descending TID, with nulls after every non-null copy, so index 0 after
     * sorting holds the greatest TID.
     */
    private static class MajorityComparator implements Comparator<MajorityVoteTransaction> {

        @Override
        public int compare(MajorityVoteTransaction o1, MajorityVoteTransaction o2) {
            if (o1 == null && o2 == null)
                return 0;
            if (o1 == null)
                return 1; // o2 less
            if (o2 == null)
                return -1; // o1 less
            return -1 * o1.transaction.getID().compareTo(o2.transaction.getID());
        }

    }
}
