/*
 * Coordinates transactions inside one datacenter and exchanges them with peer coordinators. Local
 * servers send new transactions, which are grouped by issued view. On each view change a pooled
 * task drains every view up to the current one and sends the batch to every remote coordinator.
 * Batches from remotes wait in a view-keyed queue until the dispatcher thread converts them to
 * local server IDs and sends each one to its first server. Both paths record the keys each
 * transaction writes until its majority vote completes. Incoming messages reach onReceived through
 * the proxy, which start launches before the other services.
 */
package mdtc.impl.coodinator;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import mdtc.api.transaction.core.ITransaction;
import mdtc.api.transaction.core.IView;
import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.data.TID;
import mdtc.api.transaction.data.TItem;
import mdtc.api.transaction.data.TransactionComparator;
import mdtc.api.transaction.data.TransactionRequest;
import mdtc.api.transaction.message.IMessage;
import mdtc.api.transaction.message.MajorityVoteDoneMessage;
import mdtc.api.transaction.message.MajorityVoteMessage;
import mdtc.api.transaction.message.MajorityVoteStartMessage;
import mdtc.api.transaction.message.MessageType;
import mdtc.api.transaction.message.NewTxnMessage;
import mdtc.api.transaction.message.ReadonlyReturnCheckDoneMessage;
import mdtc.api.transaction.message.ReadonlyReturnCheckMessage;
import mdtc.api.transaction.message.TransactionMessage;
import mdtc.api.transaction.message.TxnBatchMessage;
import mdtc.api.transaction.message.TxnFromRemoteMessage;
import mdtc.api.transaction.message.ViewInitMessage;
import mdtc.api.transaction.roles.ICoordinator;
import mdtc.api.transaction.roles.IStandby;
import mdtc.impl.APIFactory;
import mdtc.impl.proxy.INodeProxy;
import mdtc.impl.transaction.Transaction;
import mdtc.impl.transaction.cosistency.MajorityVoteService;
import mdtc.impl.view.IViewListener;
import mdtc.impl.view.ViewManager;
import mdtc.impl.view.ViewSynchronizer;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class Coordinator implements ICoordinator, IViewListener {
    private static final Logger logger = LogManager.getLogger(Coordinator.class);
    // <registered host, nodeID>
    private static final Map<String /* host */, NodeID> registeredNodes = Maps.newConcurrentMap();

    private final NodeID id;
    private final INodeProxy proxy;
    private final ViewSynchronizer viewSynchronizer;
    final private MajorityVoteService voteManager;
    private final Set<NodeID> remoteCoordinators;

    /**
     * These counters serve only to log progress every 10000 messages.
     */
    private final AtomicInteger numMessageSend = new AtomicInteger();
    private final AtomicInteger numMessageRecieved = new AtomicInteger();

    /**
     * Local transactions keyed by issued view ID; doSendTxnBatch drains them view by view.
     */
    private final ConcurrentSkipListMap<Integer, List<Transaction>> transactions;
    /**
     * Transactions whose majority vote finished, keyed by the view current at that moment;
     * onReadonlyReturnCheck only tests whether a view key exists.
     */
    private final ConcurrentSkipListMap<Integer, List<Transaction>> commitedTxns;

    /**
     * Remote batches waiting for dispatch, keyed by the sender's view plus its execution delay;
     * each set is ordered by TransactionComparator, so entries that compare equal merge.
     */
    private final ConcurrentSkipListMap<Integer, TreeSet<Transaction>> notDispatchedRemoteTxns;
    /**
     * IDs already sent to a local head server, so a transaction that arrives again in a later
     * batch is not dispatched twice.
     */
    private final Set<TID> dispatchedRemoteTxns;

    /**
     * For each key, the IDs of non-read transactions, local or from remote batches, whose majority
     * vote has not finished yet.
     */
    private final ConcurrentSkipListMap<String /* key */, List<TID>/* txn pending on this key*/> conflictedKeys;

    private final ExecutorService executorService;

    public static final int DISPATH_INTERVAL_MS = APIFactory.getCoordinatorDispatchIntervalMs();

    /**
     * Volatile so the dispatcher thread sees the value set by stop().
     */
    private volatile boolean stopDispatcher = false;
    private final Dispatcher dispatcher;

    private class Dispatcher extends Thread {
        public Dispatcher() {
            super("Coordinator-Dispatcher");
        }

        @Override
        public void run() {
            // When doDispatch sent something the loop runs again at once; only an idle pass
            // sleeps. Exceptions, including the interrupt stop() sends during a sleep, are logged
            // and the flag is checked again.
            while (!stopDispatcher) {
                try {
                    if (!doDispatch(getCurrentView().getID()))
                        Thread.sleep(DISPATH_INTERVAL_MS);
                } catch (Exception e) {
                    logger.error("Dispatcher on exception", e);
                }
            }
        }
    }

    /**
     * Registers the vote service and this object as view listeners before anything starts; the
     * dispatcher thread is created here, but only start() runs it.
     */
    public Coordinator() {
        this.id = APIFactory.getCoordinatorID();
        this.proxy = APIFactory.getCoordinatorProxy(this);

        this.voteManager = new MajorityVoteService(this);
        ViewManager.instance().addListener(this.voteManager);
        ViewManager.instance().addListener(this); // on view changed -> notify remote coordinators

        this.viewSynchronizer = new ViewSynchronizer(this);

        this.remoteCoordinators = APIFactory.getRemoteCoordinatorIDs();
        this.transactions = new ConcurrentSkipListMap<>();
        this.commitedTxns = new ConcurrentSkipListMap<>();
        this.notDispatchedRemoteTxns = new ConcurrentSkipListMap<>();
        this.dispatchedRemoteTxns = Sets.newConcurrentHashSet();
        this.executorService = Executors.newCachedThreadPool();
        this.conflictedKeys = new ConcurrentSkipListMap<>();

        initRegisteredNodes();

        dispatcher = new Dispatcher();
    }

    private void initRegisteredNodes() {
        final List<NodeID> servers = APIFactory.getAllServersFromLocalDC();
        for (NodeID id : servers)
            registeredNodes.put(id.id, id);
        logger.warn("All registered nodes in datacenter: " + registeredNodes.values());
    }

    @Override
    public NodeID getID() {
        return this.id;
    }

    @Override
    public void onForwardPassFinished(ITransaction transaction) {
        //發送BackwardPass message到所有remote Coordinators
        for (NodeID id : this.remoteCoordinators)
            send(new TransactionMessage(MessageType.BackwardPass, this.getID(), id, (Transaction) transaction));
    }

    @Override
    public void onBecomeCoordinator() {
    }

    @Override
    public void onReceivedHB(IStandby standby) {
    }

    @Override
    public void notfiyViewStartTime() {
        // Sends the view start time to every registered local server, not only to those that sent
        // Register.
        for (NodeID server : registeredNodes.values())
            send(new ViewInitMessage(ViewManager.instance().getStartTime(), getID(), server));
    }

    @Override
    public void onViewSyncDone() {
        logger.info("(View " + getCurrentView().getID() + ") View sync is done. ViewStart=" + ViewManager.instance().getStartTime());
    }

    @Override
    public void onViewChanged(IView view) {
        // No batch is built when no remote coordinators are configured.
        if (!this.remoteCoordinators.isEmpty()) {
            // Batch all txns for view & send to remote Coordinators
            doSendTxnBatch(view.getID());
        }
    }

    /**
     * Runs on the cached pool so the view-change callback returns at once. It keeps taking the
     * lowest view in transactions while that view is at most currentVID, removing it under the
     * coordinator lock so onReceivedTxn cannot add to a list being drained, and re-keys it by view
     * plus execution delay: with a delay of 2, transactions issued in view 5 go out under key 7.
     */
    private void doSendTxnBatch(final int currentVID) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                final long start = System.currentTimeMillis();
                final AtomicInteger numBatched = new AtomicInteger();
                final ConcurrentSkipListMap<Integer, List<Transaction>> txnBatched = new ConcurrentSkipListMap<>();
                Map.Entry<Integer, List<Transaction>> entry = transactions.firstEntry();
                while (entry != null && entry.getKey() <= currentVID) {
                    final int vid = entry.getKey();
                    List<Transaction> txnPerView;
                    synchronized (Coordinator.this) {
                        txnPerView = transactions.get(vid);
                        transactions.remove(vid);
                    }
                    // The list is copied before sending. A null list, from a view removed between
                    // firstEntry and get, still gives an empty entry under that key.
                    txnBatched.put(vid + APIFactory.getTransactionExecutionDelay(), txnPerView == null ? new ArrayList<Transaction>() : Lists.newArrayList(txnPerView));
                    int batchSize = txnPerView == null ? 0 : txnPerView.size();
                    if (batchSize > 0)
                        numBatched.addAndGet(batchSize);
                    entry = transactions.firstEntry();
                }
                // send txns to remote coordinators
                for (NodeID id : remoteCoordinators)
                    send(new TxnBatchMessage(getID(), id, txnBatched));
                // Only non-empty batches are logged; empty ones were still sent above.
                if (!txnBatched.isEmpty())
                    logger.debug("[SendTxnBatchToRemote] NumTxn: " + numBatched.intValue() + ", took " + (System.currentTimeMillis() - start) + " ms.");
            }
        });
    }

    /**
     * Drains every queued remote view up to currentVID + 1, removing each under the lock it shares
     * with onTxnBatch, and collects the transactions not yet dispatched. It then converts each to
     * local servers and sends it to its first server. Returns true when anything was sent, which
     * makes the dispatcher skip its sleep. Example: with currentVID 4 and queued keys 3, 5 and 6,
     * keys 3 and 5 are drained and 6 waits.
     */
    protected boolean doDispatch(int currentVID) {
        final ConcurrentSkipListSet<Transaction> tobeDispatched = new ConcurrentSkipListSet<Transaction>(new TransactionComparator());
        Map.Entry<Integer, TreeSet<Transaction>> notDispatchedEntry = notDispatchedRemoteTxns.firstEntry();
        while (notDispatchedEntry != null && notDispatchedEntry.getKey() <= currentVID + 1) {//i.e., current+1, next view
            final int vid = notDispatchedEntry.getKey();
            final TreeSet<Transaction> txns;
            synchronized (this) {
                txns = notDispatchedRemoteTxns.get(vid);
                notDispatchedRemoteTxns.remove(vid);
            }

            // If another caller removed this view between firstEntry and get, the pass ends; the
            // remaining views wait for the next pass.
            if (txns == null)
                break;
            for (Transaction txn : txns) {
                // Transactions without an ID are logged and skipped, because both the dispatched
                // set and the log output need the ID.
                if (txn.getID() == null) {
                    logger.warn("Null Transaction ID" + txn);
                    new RuntimeException("Null Transaction ID" + txn).printStackTrace();
                    continue;
                }
                if (!dispatchedRemoteTxns.contains(txn.getID()))
                    tobeDispatched.add(txn);
            }
            notDispatchedEntry = notDispatchedRemoteTxns.firstEntry();
        }
        // Dispatch not-dispatched remote txns
        for (Transaction txn : tobeDispatched) {
            Transaction processedTxn = convertAsLocal(txn);

            NodeID headServer = processedTxn.getFirstServer();
            // A transaction with no first server is skipped and not marked as dispatched; it has
            // already left the queue, so it is not retried.
            if (headServer == null) {
                logger.warn("[DispatchTxnToLocal] Could not find head server of txn: {" + txn.getID() + "}, servers: " + txn.getServers());
                continue;
            }
            logger.debug("(View " + currentVID + ") [DispatchTxnToLocal]: Txn {" + processedTxn.getID() + "} ExecutionView=" + processedTxn.getID().expectedExecutionView() + ", VoteView=" + processedTxn.getID()
                    .expectedVoteView() + ", ExecutionOffset=" + processedTxn.getID().executionOffset + ", HeadServer=" + headServer);

            // Dispatch to its head remoteServer
            send(new TxnFromRemoteMessage(getID(), headServer, processedTxn));
            // Recorded only after sending, so later batches carrying the same ID are filtered out
            // above.
            dispatchedRemoteTxns.add(processedTxn.getID());
        }

        return !tobeDispatched.isEmpty();
    }

    @Override
    public void start() {
        // The proxy starts first so Register and InitView messages can be handled while the rest
        // starts.
        this.proxy.start();

        // Connect to all remote Coordinators
        try {
            if (APIFactory.getRemoteCoordinatorIDs().size() > 0) {
                // Waits the configured startup delay before opening HTTP connections to the remote
                // coordinators; an interrupt skips all the connections.
                Thread.sleep(APIFactory.getCoordinatorStartupWaitMS());
                for (NodeID id : APIFactory.getRemoteCoordinatorIDs())
                    APIFactory.getHTTPClient().initConnection(id);
            }
        } catch (InterruptedException e) {
        }

        // The view manager, synchronizer, dispatcher and vote service start in this order; the
        // dispatcher reads the current view on every pass.
        ViewManager.instance().start();
        this.viewSynchronizer.startSync();

        this.dispatcher.start();

        this.voteManager.start();

        logger.info("Started Coordinator");
    }

    @Override
    public void stop() {
        // The flag ends the loop, and the interrupt cuts short a sleep in progress.
        stopDispatcher = true;
        dispatcher.interrupt();
        ViewManager.instance().stop();
        this.proxy.stop();
        // shutdownNow interrupts any batch-sending task still running.
        this.executorService.shutdownNow();

        this.voteManager.stop();

        APIFactory.getHTTPClient().close();

        logger.info("Stopped Coordinator on " + id);
    }

    @Override
    public void send(IMessage message) {
        int numSend = this.numMessageSend.incrementAndGet();
        if (numSend % 10000 == 0)
            logger.info("(View " + ViewManager.instance().getCurrentView().getID() + ") Coordinator Send "
                + numSend + " messages.");
        logger.trace("Send " + message);
        this.proxy.send(message);
    }

    @Override
    public void onReceived(IMessage message) {
        // Any Throwable from a handler is logged and swallowed here.
        try {
            int numReceived = numMessageRecieved.incrementAndGet();
            if (numReceived % 10000 == 0)
                logger.info("(View " + getCurrentView().getID() + ") Coordinator Received " + numReceived + " messages.");
            logger.trace("Received " + message);
            switch (message.getMessageType()) {
                case Register:
                    // Opens an HTTP connection back to the node that registered, then sends it the
                    // view start time after the short wait.
                    APIFactory.getHTTPClient().initConnection(message.getSenderID());

                    Thread.sleep(500); // Sleep to wait for HTTP peers getting ready to send
                    send(new ViewInitMessage(ViewManager.instance().getStartTime(), this.getID(), message.getSenderID()));
                    break;
                case InitView:
                    this.viewSynchronizer.onReceivedSync((ViewInitMessage) message);
                    break;
                case NewTxn:
                    onReceivedTxn(((NewTxnMessage) message).getTransaction());
                    break;
                case ReadolnyReturnCheck:
                    onReadonlyReturnCheck((ReadonlyReturnCheckMessage) message);
                    break;
                case TxnBactch:
                    onTxnBatch((TxnBatchMessage) message);
                    break;
                case MajorityVoteStart:
                    // A local vote start is relayed to every remote coordinator and then counted
                    // here as this coordinator's own vote, tagged with the current view; votes
                    // from remotes pass a null view.
                    Transaction txn = ((MajorityVoteStartMessage) message).getTransaction();
                    for (NodeID id : this.remoteCoordinators)
                        send(new MajorityVoteMessage(this.getID(), id, txn)); // send MajorityVote to all remotes
                    this.voteManager.onMajorityVoteMessage(new MajorityVoteMessage(getID(), getID(), txn), getCurrentView().getID());
                    break;
                case MajorityVote:
                    MajorityVoteMessage mvMsg = (MajorityVoteMessage) message;
                    logger.debug("Received MajorityVote from " + mvMsg.getSenderID() + " took: " + (System.currentTimeMillis() - mvMsg.getCreatedTimestamp()));
                    this.voteManager.onMajorityVoteMessage(mvMsg, null);
                    break;
                default:
                    // Other message types only print a stack trace, and the message is dropped.
                    new RuntimeException("Should not send " + message.getMessageType() + " message to coordinator.").printStackTrace();
                    break;

            }
        } catch (Throwable t) {
            logger.error("Error on Coordinator receive " + t);
            t.printStackTrace();
        }
    }

    /**
     * Synchronized so merging a batch cannot interleave with doDispatch removing the same view.
     * Each view's transactions join any set already queued under that key, and the keys they write
     * are recorded as pending.
     */
    private synchronized void onTxnBatch(TxnBatchMessage message) {
        for (Map.Entry<Integer, List<Transaction>> entry : message.getTransactions().entrySet()) {
            TreeSet<Transaction> txns = notDispatchedRemoteTxns.get(entry.getKey());
            if (txns == null)
                txns = Sets.newTreeSet(new TransactionComparator());
            txns.addAll(entry.getValue());
            notDispatchedRemoteTxns.put(entry.getKey(), txns);
            for (Transaction txn : entry.getValue())
                addConflictedKeys(txn);

            if (!txns.isEmpty()) {
                logger.debug("[ReceiveRemoteTxns] num=" + txns.size());
            }
        }
    }

    /**
     * A read-only transaction passes when no committed list exists under its issued view ID; the
     * reply sends true when it is allowed.
     */
    private void onReadonlyReturnCheck(ReadonlyReturnCheckMessage message) {
        Transaction transaction = message.getTransaction();

        boolean abort = this.commitedTxns.containsKey(transaction.getID().issuedViewID); // commited in issued Vid means got abort request

        // Reply to the sender
        send(new ReadonlyReturnCheckDoneMessage(getID(), message.getSenderID(), transaction, !abort));
    }

    /**
     * Synchronized with the drain in doSendTxnBatch, so a transaction lands either in a list
     * already taken or in a new list that a later view change drains.
     */
    private synchronized void onReceivedTxn(Transaction transaction) {
        int issuedViewID = transaction.getID().issuedViewID;
        List<Transaction> txnPerView = transactions.get(issuedViewID);

        if (txnPerView == null)
            txnPerView = new ArrayList<>();
        txnPerView.add(transaction);

        addConflictedKeys(transaction);

        logger.debug("[AddLocalTxn] {" + transaction.getID() + "} issued view " + issuedViewID);

        transactions.put(issuedViewID, txnPerView);
    }

    public ConcurrentSkipListMap<String, List<TID>> getConflictedKeys() {
        return this.conflictedKeys;
    }

    /**
     * Returns true only when no item key has a pending non-read transaction; the first such key
     * found returns false. Both read and write items of txn are checked, and txn's own ID counts
     * if it is still listed.
     */
    @Override
    public boolean hasConflictedUncommittedKeys(Transaction txn) {
        for (TItem item : txn.getAllItems()) {
            List<TID> conflictedWriteTxn = this.conflictedKeys.get(item.getKey());
            if (conflictedWriteTxn != null) {
                if (!conflictedWriteTxn.isEmpty()) {
                    logger.debug("Found " + conflictedWriteTxn.size() + " not committed conflict transactions from ConflictedKeys." +
                        " Txn=" + txn.getID() + "key=" + item.getKey());
                    return false;
                }
            }
        }
        logger.debug("No conflict transactions from ConflictedKeys for txn=" + txn.getID());
        return true;
    }

    /**
     * Called only from the synchronized onTxnBatch and onReceivedTxn, so it runs under the
     * coordinator lock. Read items are skipped; a transaction that writes the same key twice is
     * listed twice.
     */
    private void addConflictedKeys(Transaction txn) {
        for (TItem item : txn.getAllItems()) {
            if (item.operation != TransactionRequest.Operation.Read) {
                List<TID> conflictedWriteTxn = this.conflictedKeys.get(item.getKey());
                if (conflictedWriteTxn == null)
                    conflictedWriteTxn = Lists.newArrayList();
                conflictedWriteTxn.add(txn.getID());
                conflictedKeys.put(item.getKey(), conflictedWriteTxn);
                logger.debug("Added " + txn.getID() + " from ConflictedKeys. key=" + item.getKey());
            }
        }
    }

    /**
     * Removes one occurrence of the ID for each non-read item; empty lists stay in the map, and
     * hasConflictedUncommittedKeys treats them as having no conflict.
     */
    private synchronized void removeConflictedKeys(Transaction txn) {
        for (TItem item : txn.getAllItems()) {
            if (item.operation != TransactionRequest.Operation.Read) {
                List<TID> conflictedWriteTxn = this.conflictedKeys.get(item.getKey());
                if (conflictedWriteTxn != null) {
                    conflictedWriteTxn.remove(txn.getID());
                    logger.debug("Removed " + txn.getID() + " from ConflictedKeys key=" + item.getKey());
                }
            }
        }
    }

    /**
     * Rewrites a transaction from a remote datacenter in place so it uses local servers: each
     * remote NodeID is replaced by the registered local node with the same id string, and its
     * items move under the new node. Reaching a server that is already a registered local node
     * returns the transaction at that point, so calling it again on a converted transaction
     * changes nothing.
     */
    @Override
    public Transaction convertAsLocal(Transaction transaction) {
        List<NodeID> localServers = Lists.newArrayList();

        final int currentVid = getCurrentView().getID();
        final int expectedVid = transaction.getID().expectedExecutionView();

        for (NodeID remoteServerID : transaction.getServers()) {
            if (registeredNodes.containsValue(remoteServerID))
                return transaction; // already refers to local servers
    
            NodeID localServerID = registeredNodes.get(remoteServerID.id);
            if (remoteServerID == null || localServerID == null) {
                logger.error("[ConvertToLocal] Could not find localServer from remoteServer: " + remoteServerID + ", registeredNodes=" + registeredNodes.keySet());
            }
            localServers.add(localServerID);

            // Update all items with new key
            transaction.updateItems(localServerID, transaction.getTransactionItems(remoteServerID));
            // Remove all items with old key, or Transaction.getServers will return old Nodes
            transaction.getTransactionItems().getAllItems().remove(remoteServerID);

        }
        // A transaction that arrives after its expected execution view gets the gap as its offset:
        // current view 9 and expected view 7 give an offset of 2.
        if (currentVid > expectedVid)
            transaction.updateExecutionOffset(currentVid - expectedVid);
        // The server list is replaced in the same order, so the local counterpart of the first
        // remote server becomes the head server.
        transaction.getServers().clear();
        transaction.getServers().addAll(localServers);
        return transaction;
    }

    @Override
    public void onGCDependency(IView view) {
    }

    @Override
    public InetSocketAddress getAddress() {
        return this.id.getAddress();
    }

    @Override
    public IView getCurrentView() {
        return ViewManager.instance().getCurrentView();
    }

    @Override
    public void onMajorityVoteDone(Transaction transaction) {
        // Committed transactions are grouped by the view current when the vote finished, not by
        // the view they were issued in.
        final int vid = getCurrentView().getID();

        List<Transaction> txnList = this.commitedTxns.get(vid);
        if (txnList == null)
            txnList = new ArrayList<>();

        txnList.add(transaction);
        this.commitedTxns.put(vid, txnList);
        removeConflictedKeys(transaction);

        // The transaction's first server is told that the vote finished.
        send(new MajorityVoteDoneMessage(getID(), transaction.getFirstServer(), transaction));
    }
}
