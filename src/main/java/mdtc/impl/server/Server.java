/*
 * Turns client requests into distributed transactions and drives each one through a forward pass
 * and a backward pass over the servers listed in the transaction, then a coordinator majority
 * vote, then a commit to the local store. Update transactions, whether local or received from
 * another datacenter, are queued by their expected execution view. A background thread drains
 * every queued view up to the current one and starts the forward pass on each transaction's head
 * server. Read-only transactions are handed to ReadonlyTxnManager instead. Two shared maps, one
 * from transaction ID to transaction and one from local key to ID, let pass handlers find
 * transactions on the same keys, and a DependencyManager records ordering edges between them.
 * Incoming messages enter through onReceived, which dispatches on message type.
 */
package mdtc.impl.server;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mdtc.api.transaction.ITxnResponseReceiver;
import mdtc.api.transaction.client.ResultSet;
import mdtc.api.transaction.core.ITransaction;
import mdtc.api.transaction.core.IView;
import mdtc.api.transaction.data.IsolationLevel;
import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.data.TID;
import mdtc.api.transaction.data.TItem;
import mdtc.api.transaction.data.TItems;
import mdtc.api.transaction.data.TKey;
import mdtc.api.transaction.data.TransactionResponse;
import mdtc.api.transaction.message.AbortMessage;
import mdtc.api.transaction.message.CQLPrepareMessage;
import mdtc.api.transaction.message.CQLRequestMessage;
import mdtc.api.transaction.message.CatchupMessage;
import mdtc.api.transaction.message.CommitMessage;
import mdtc.api.transaction.message.DependencyResultMessage;
import mdtc.api.transaction.message.IMessage;
import mdtc.api.transaction.message.MajorityVoteDoneMessage;
import mdtc.api.transaction.message.MajorityVoteStartMessage;
import mdtc.api.transaction.message.MessageType;
import mdtc.api.transaction.message.NewTxnMessage;
import mdtc.api.transaction.message.ReadonlyResultMessage;
import mdtc.api.transaction.message.ReadonlyReturnCheckDoneMessage;
import mdtc.api.transaction.message.ReadonlyTxnMessage;
import mdtc.api.transaction.message.TranEndPointMessage;
import mdtc.api.transaction.message.TransactionMessage;
import mdtc.api.transaction.message.TransactionRequestMessage;
import mdtc.api.transaction.message.TransactionResponseMessage;
import mdtc.api.transaction.message.TxnFromRemoteMessage;
import mdtc.api.transaction.message.ViewInitMessage;
import mdtc.api.transaction.roles.IClient;
import mdtc.api.transaction.roles.IServer;
import mdtc.impl.APIFactory;
import mdtc.impl.proxy.INodeProxy;
import mdtc.impl.transaction.Transaction;
import mdtc.impl.transaction.TransactionCache;
import mdtc.impl.tsort.TranDependency;
import mdtc.impl.view.IViewListener;
import mdtc.impl.view.ViewManager;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Plays the server role, answers clients either through the embedded txnResponseReceiver or over
 * the network, and listens for views, though its onViewChanged does nothing. Execution is driven
 * by TxnExecutor polling the current view ID.
 */
public class Server implements IServer, IClient, IViewListener {
    private static final Logger logger = LogManager.getLogger(Server.class);

    private final ExecutorService executorService;
    private final NodeID id;
    private final int datacenterID;
    private final INodeProxy proxy;
    /**
     * Every transaction this node has seen, keyed by TID. Each handler overwrites the entry with
     * the copy it holds, so later lookups see the newest copy.
     */
    private final Map<TID, ITransaction> allTransactions;
    /**
     * Maps each key that a transaction has on this server to the TID that last indexed it. A later
     * transaction on the same key overwrites the entry, so lookups by key see only one TID per
     * key.
     */
    private final Map<TKey, TID> transactionKeys;
    // Txns waiting to be executed, keyed by their execution view.
    private final ConcurrentSkipListMap<Integer, Set<ITransaction>> tobeExecutedTransactions;
    private final DependencyManager dependencyManager;
    /**
     * Backward-pass handlers still in progress, keyed by TID. An entry is added in backwardPass
     * and removed in commitToTxnCache. Dependency results and wakeups use this map to reach the
     * waiting handler.
     */
    private final Map<TID, BackwardPassHandler> bpHandlers;
    private final ITxnResponseReceiver txnResponseReceiver;
    private final TransactionCache txnCache;
    private final ReadonlyTxnManager readonlyTxnManager;
    /**
     * Read once at class load. It sets how long the executor sleeps after a round that started
     * nothing.
     */
    public static final int EXECUTION_INTERVAL_MS = APIFactory.getServerExecutionIntervalMs();
    /**
     * Volatile, so the executor thread sees the value written by stop without taking a lock.
     */
    private volatile boolean stopTxnExecutor = false;

    private final TxnExecutor txnExecutor;

    private class TxnExecutor extends Thread {
        public TxnExecutor() {
            super("Server-TxnExecutor");
        }

        @Override
        public void run() {
            // When a round started transactions, the loop runs again at once, because more views
            // may already be due. Otherwise it sleeps for one interval. Exceptions are logged and
            // the loop continues, so one failing round does not end the thread.
            while (!stopTxnExecutor) {
                try {
                    if (!executeTxns(getCurrentView().getID())) {
                        Thread.sleep(EXECUTION_INTERVAL_MS);
                    }
                } catch (Exception e) {
                    logger.error("TxnExecutor on exception", e);
                }
            }
        }
    }

    /**
     * Only builds state. The view manager, the proxy and the executor thread begin running in
     * start.
     */
    public Server(ITxnResponseReceiver txnResponseReceiver) {
        this.txnResponseReceiver = txnResponseReceiver;
        id = APIFactory.getLocalNodeID();
        datacenterID = APIFactory.getDatacenterID();
        this.proxy = APIFactory.getServerProxy(this);
        ViewManager.instance().addListener(this);
        allTransactions = Maps.newConcurrentMap();
        transactionKeys = Maps.newConcurrentMap();
        // A cached pool creates threads as pass handlers need them and reuses idle ones. The name
        // format labels these threads in logs.
        executorService = Executors.newCachedThreadPool(new ThreadFactoryBuilder()
                .setNameFormat("MDTCServer-thread-%d")
                .build());
        this.tobeExecutedTransactions = new ConcurrentSkipListMap<>();
        this.bpHandlers = Maps.newConcurrentMap();
        this.dependencyManager = new DependencyManager(this);
        this.txnCache = new TransactionCache();
        this.readonlyTxnManager = new ReadonlyTxnManager(this);
        txnExecutor = new TxnExecutor();
    }

    @Override
    public NodeID getID() {
        return id;
    }

    @Override
    public int getDatacenterID() {
        return datacenterID;
    }


    @Override
    public void forwardPass(ITransaction transaction) {
        // The local copy and its dependency edges are recorded before the handler is scheduled. A
        // key lookup made while the handler runs therefore already finds this transaction.
        updateLocalTransaction(transaction);
        executorService.execute(new ForwardPassHandler(transaction, this));
    }

    @Override
    public void backwardPass(ITransaction transaction) {
        updateLocalTransaction(transaction);
        BackwardPassHandler bpHandler = new BackwardPassHandler(transaction, this);
        // The handler is registered before it runs, so a DependencyCheckResult or a wakeup that
        // arrives mid-pass can find it.
        bpHandlers.put(transaction.getID(), bpHandler);
        executorService.execute(bpHandler);
    }

    /**
     * Registers the dependencies of the received transaction and replaces the local copy with it.
     *
     * @param transaction the received transaction
     */
    private void updateLocalTransaction(ITransaction transaction) {
        // Edges are added in both directions around this transaction. For example, depended {A}
        // and dependants {B} give the edges A→T and T→B.
        for (TID dependedID : transaction.getDepenedTransactions()) {
            addDependency(new TranDependency(dependedID, transaction.getID()));
        }
        for (TID dependantID : transaction.getDenpendants()) {
            addDependency(new TranDependency(transaction.getID(), dependantID));
        }

        TID tid = transaction.getID();
        // Replaces any earlier copy of the same TID.
        allTransactions.put(tid, transaction);
        // Only keys located on this server are indexed. Each one takes over that key from
        // whichever TID held it before.
        for (TKey key : transaction.keysOnServer(getID())) {
            transactionKeys.put(key, tid);
        }
    }

    @Override
    public InetSocketAddress getAddress() {
        return id.getAddress();
    }

    @Override
    public IView getCurrentView() {
        return ViewManager.instance().getCurrentView();
    }

    /**
     * Resolves each key to its current TID and then to the stored transaction. Keys that map to
     * the same TID collapse into one entry. A key whose TID has no stored transaction is logged,
     * and its TID is still put in the result with a null value.
     */
    @Override
    public Map<TID, ITransaction> getTransactions(List<TKey> keys) {
        Map<TID, ITransaction> localTransactions = Maps.newHashMap();
        for (TKey key : keys) {
            TID tid = transactionKeys.get(key);
            if (tid != null) {
                ITransaction transaction = allTransactions.get(tid);
                if (transaction == null) {
                    logger.error("A transaction key exist but it is not found " + tid);
                }
                localTransactions.put(tid, transaction);
            }
        }

        return localTransactions;
    }

    @Override
    public ITransaction getTransaction(TID tid) {
        return allTransactions.get(tid);
    }


    /**
     * Stores and indexes the transaction like updateLocalTransaction, but adds no dependency
     * edges.
     */
    public void addTransaction(ITransaction transaction) {
        allTransactions.put(transaction.getID(), transaction);
        for (TKey key : transaction.keysOnServer(getID())) {
            transactionKeys.put(key, transaction.getID());
        }
    }

    @Override
    public void onTransactionRequest(TransactionRequestMessage request) {
        // The transaction proxy builds the items from the request. When it yields null, no
        // transaction is created.
        TItems items = APIFactory.getTransactionProxy(getID()).buildTransactionItems(request, this);

        if (items == null) return;

        createTransaction(request.getRequest().getID(),
                items,
                request.getRequest().getIsolationLevel(),
                request.getSenderID());

    }

    /**
     * Builds a transaction from an endpoint message. The message carries the isolation level and
     * the client, and ServerUtils derives this node's items from it.
     */
    private void onReceivedEndPoints(TranEndPointMessage message) {
        createTransaction(message.getRequestID(),
                ServerUtils.createTxnItems(getID(), message),
                message.isolationLevel,
                message.txnClient);
    }

    private void createTransaction(String requestID, TItems items, IsolationLevel isolationLevel, NodeID txnClientID) {
        // The TID combines the request ID, this datacenter and the current view as the issued
        // view. The execution and vote views in the log line are derived from that TID.
        Transaction transaction = new Transaction(new TID(requestID,
                APIFactory.getDatacenterID(),
                getCurrentView().getID()),
                items,
                isolationLevel,
                txnClientID);

        logger.debug(getCurrentViewStr() + "[CreateTransaction] {" + transaction.getRequsetID() + "}" +
                " IssuedView=" + transaction.getID().issuedViewID +
                " ExecutionView=" + transaction.getID().expectedExecutionView() +
                " VoteView=" + transaction.getID().expectedVoteView() +
                " numServers=" + transaction.getServers().size());

        // A read-only transaction goes to each of its servers at once. An update transaction waits
        // in the execution queue until the current view reaches its execution view, and the
        // coordinator is told about it.
        if (transaction.isReadOnlyTxn()) {
            readonlyTxnManager.onReceivedReadOnlyTxn(transaction);
            // send the read only transaction to each of its servers, handling the local one directly.
            for (NodeID serverID : transaction.getServers()) {
                if (serverID.equals(getID())) {
                    readonlyTxnManager.onReadForReadonlyTxn(new ReadonlyTxnMessage(getID(), serverID, transaction));
                } else {
                    send(new ReadonlyTxnMessage(getID(), serverID, transaction));
                }
            }
        } else {
            addToExecutionView(transaction);
            send(new NewTxnMessage(getID(), APIFactory.getCoordinatorID(), transaction));
        }
    }

    @Override
    public void beginTransaction(ITransaction transaction) {
        // Send to head server to start.
        NodeID firstServer = transaction.getFirstServer();

        // Only the first server in the list starts the forward pass. Any other node forwards a
        // ForwardPass message to that server, and on receipt the message calls forwardPass
        // directly, with no further head check. The cast requires the concrete Transaction class.
        if (firstServer.equals(getID())) {
            forwardPass(transaction);
        } else {
            logger.warn("Transaction " + transaction.getRequsetID() +
                    " was sent to wrong head server: " + getID()
                    + ". Redirect to head server "
                    + firstServer);
            send(new TransactionMessage(
                    MessageType.ForwardPass,
                    getID(),
                    firstServer,
                    (Transaction) transaction));
        }
    }

    /**
     * Called when the forward pass finishes on this node, and starts the backward pass here.
     */
    public void onFPDone(ITransaction transaction) {
        backwardPass(transaction);
    }

    @Override
    public void commitToTxnCache(ITransaction transaction) {
        TID tranID = transaction.getID();
        // Ordering against conflicting transactions is set only when this transaction was already
        // committed here before this call, since onCommitted runs after this block. For each
        // conflicting ID, three cases apply. If C is known but not committed here, the edge is T→C
        // on both objects and in the manager. If C is unknown here, only the manager records T→C.
        // If C is already committed here, the edge is C→T.
        if (transaction.hasCommittedOn(getID())) {
            for (TID conflictedID : transaction.getConflictedTransactions()) {
                ITransaction conflictedTran = allTransactions.get(conflictedID);

                if (conflictedTran != null && !conflictedTran.hasCommittedOn(getID())) {
                    // transaction was executed before conflictedTran
                    // set tranID -> conflictedID.
                    transaction.addDependant(conflictedID);
                    conflictedTran.addDepended(tranID, "Committed before conflicted");
                    addDependency(new TranDependency(tranID, conflictedID));
                } else if (conflictedTran == null) {
                    // conflictedID is not known on this server,
                    // record tranID -> conflictedID.
                    addDependency(new TranDependency(tranID, conflictedID));
                } else if (conflictedTran.hasCommittedOn(getID())) {
                    // conflictedTran was executed before tranID was executed.
                    // set conflictedID -> tranID
                    conflictedTran.addDependant(tranID);
                    transaction.addDepended(conflictedID, "Committed after conflicted");
                    addDependency(new TranDependency(conflictedID, tranID));
                }
            }
        }

        // The transaction is committed to the cache, flagged as committed on this server and
        // stored before it is sent on. The copy sent backward therefore carries this server's
        // committed flag.
        txnCache.commit(transaction);
        transaction.onCommitted(getID());
        allTransactions.put(tranID, transaction);

        // The backward pass continues on the previous server in the list.
        int currentIndex = transaction.getServers().indexOf(getID());
        NodeID nextServerID = currentIndex == 0 ? null : transaction.getServers().get(currentIndex - 1);

        if (nextServerID != null) {
            send(new TransactionMessage(
                    MessageType.BackwardPass,
                    getID(),
                    nextServerID,
                    (Transaction) transaction));
        } else {
            // At the head, a read-only transaction finishes without a vote. Any other transaction
            // asks the coordinator to start the majority vote.
            if (transaction.isReadOnlyTxn()) {
                // read only transaction is finished when all servers are in committed status
                logger.debug(getCurrentViewStr() + " {" + transaction.getID() + "} [Skipped majorityVote] for read-only transaction.");
                onMajorityVoteDone(transaction);
            } else {
                // Last server of the backward pass: ask the coordinator to start the majority vote.
                send(new MajorityVoteStartMessage(
                        getID(),
                        APIFactory.getCoordinatorID(),
                        (Transaction) transaction));
            }
        }

        // The handler is dropped once the pass has left this server. After that, dependency
        // results or wakeups for this TID no longer reach it.
        bpHandlers.remove(tranID);
    }

    @Override
    public void commitTransaction(TID tid) {
        // Throws when the TID is unknown here. proxy.commit returns the committed items, and those
        // replace this server's items in the transaction before the transaction is stored again.
        ITransaction transaction = allTransactions.get(tid);
        if (transaction == null)
            throw new RuntimeException("ERROR: Txn {" + tid + "} could not be found! ");

        // commit this server's items to the store
        List<TItem> committedItems = proxy.commit(transaction.getTransactionItems(getID()));
        // update the transactions data
        transaction.updateItems(getID(), committedItems);
        allTransactions.put(transaction.getID(), transaction);
    }

    @Override
    public void onMajorityVoteDone(ITransaction transaction) {
        // The client is answered only when the transaction was issued in this datacenter. Copying
        // the server list into a set means each distinct server gets one commit. This node commits
        // synchronously in-process, and the others get a Commit message.
        returnTransaction(transaction);
        allTransactions.put(transaction.getID(), transaction);
        for (NodeID serverID : Sets.newHashSet(transaction.getServers())) {
            if (getID().equals(serverID)) {
                onCommitMessage(new CommitMessage(getID(), serverID, transaction.getID()));
            } else {
                send(new CommitMessage(getID(), serverID, transaction.getID()));
            }
        }
    }

    private void onCommitMessage(CommitMessage message) {
        logger.debug(getCurrentViewStr() + " {" + message.transactionID + "} [Commit to k-v store].");
        commitTransaction(message.transactionID);
    }

    @Override
    public void onAborted(ITransaction transaction) {
        // Marks the transaction as committed on this server, the same flag set in
        // commitToTxnCache. It then answers the client with Aborted and the ABORTED result set.
        transaction.onCommitted(getID());
        allTransactions.put(transaction.getID(), transaction);

        TransactionResponseMessage message = new TransactionResponseMessage(
                getID(),
                transaction.getClient(),
                TransactionResponse.Result.Aborted,
                transaction.getRequsetID());
        message.setITems(transaction.getTransactionItems());
        message.setTxnResultSet(ResultSet.ABORTED);
        respond(transaction, message);
    }

    @Override
    public boolean returnTransaction(ITransaction transaction) {
        // Only the datacenter that issued the transaction answers its client. The return value
        // tells whether an answer was sent.
        if (transaction.isIssuedFromDC(datacenterID)) {
            doReturnTxn(transaction, true);
            return true;
        }
        return false;
    }

    private void doReturnTxn(ITransaction transaction, boolean commit) {
        // The commit flag selects Succeed or Aborted. In both cases the items and the result set
        // come from the transaction.
        TransactionResponseMessage responseMsg = new TransactionResponseMessage(
                getID(),
                transaction.getClient(),
                commit ? TransactionResponse.Result.Succeed : TransactionResponse.Result.Aborted,
                transaction.getRequsetID());
        responseMsg.setITems(transaction.getTransactionItems());
        responseMsg.setTxnResultSet(transaction.getResult());
        respond(transaction, responseMsg);
    }

    // Answers a client embedded in this node directly, any other client over the network.
    private void respond(ITransaction transaction, TransactionResponseMessage responseMsg) {
        // A node without a receiver sends the response over the network even when the client is
        // this node itself.
        if (txnResponseReceiver != null && getID().equals(transaction.getClient())) {
            txnResponseReceiver.onTxnResponse(responseMsg);
        } else {
            send(responseMsg);
        }
    }

    public void addDependency(TranDependency dependency) {
        dependencyManager.addDependency(dependency);
    }

    // Commits the local items of a transaction sent for catching up.
    private void onCatchup(CatchupMessage message) {
        // Only this server's items are committed. When the transaction has none here, the catch-up
        // is only logged.
        List<TItem> items = message.getTransaction().getTransactionItems(getID());
        if (items == null) {
            logger.warn(getCurrentViewStr() + " Catchup transaction {" + message.getTransaction().getID()
                    + "} could not found items on " + getID());
        } else {
            proxy.commit(items);
            logger.info(getCurrentViewStr() + " Catchup transaction {" + message.getTransaction().getID()
                    + "} is committed on " + getID());
        }
    }

    /**
     * No action is needed on a view change, because TxnExecutor polls the current view ID.
     */
    @Override
    public void onViewChanged(IView view) {
    }

    /**
     * Removes every queued view whose ID is at most currentVID, lowest first, and begins their
     * transactions. For example, with a queue of {3,5,8} and currentVID 5, views 3 and 5 are
     * removed and started while 8 stays. The get and remove happen under the same monitor as the
     * synchronized enqueue methods, so a transaction cannot be added between them and lost.
     */
    protected boolean executeTxns(int currentVID) {
        try {
            Set<ITransaction> fpTxns = Sets.newConcurrentHashSet();
            Map.Entry<Integer, Set<ITransaction>> entry = tobeExecutedTransactions.firstEntry();
            while (entry != null && entry.getKey() <= currentVID) {
                int executedViewID = entry.getKey();
                Set<ITransaction> txns;
                synchronized (this) {
                    txns = tobeExecutedTransactions.get(executedViewID);
                    tobeExecutedTransactions.remove(executedViewID); // remove executed
                }
                if (txns != null) {
                    fpTxns.addAll(txns);
                }
                entry = tobeExecutedTransactions.firstEntry();
            }

            // fpTxns is a set, so transactions begin in set iteration order, not in view order.
            for (ITransaction txn : fpTxns) {
                beginTransaction(txn);
            }

            // Returns true when anything was started, which makes TxnExecutor skip its sleep.
            return !fpTxns.isEmpty();
        } catch (Throwable t) {
            logger.error("Exception in view listener: " + t.getMessage());
            t.printStackTrace();
            return false;
        }
    }

    @Override
    public void onGCDependency(IView view) {
        // Garbage collection of dependencies is delegated to the manager with the view ID.
        dependencyManager.onGCDependency(view.getID());
    }

    /**
     * The coordinator connection is set up first, then the view manager, the proxy and the
     * executor thread are started.
     */
    @Override
    public void start() {
        // init connection to the coordinator
        APIFactory.getHTTPClient().initConnection(APIFactory.getCoordinatorID());
        ViewManager.instance().start();
        proxy.start();
        txnExecutor.start();
        logger.info("Start MDTC node on " + id);
    }

    @Override
    public void stop() {
        ViewManager.instance().stop();
        proxy.stop();
        executorService.shutdownNow();
        stopTxnExecutor = true;
        APIFactory.getHTTPClient().close();
        logger.info("Stopped MDTC node on " + id);
    }

    @Override
    public void send(IMessage message) {
        logger.debug(getCurrentViewStr() + " Send " + message);
        proxy.send(message);
    }

    @Override
    public void onReceived(IMessage message) {
        try {
            logger.debug(getCurrentViewStr() + " Received " + message);
            // Every Throwable from a handler is caught and logged, so one bad message does not
            // reach the proxy's receive path. Unlisted message types are ignored.
            switch (message.getMessageType()) {
                case InitView:
                    // InitView sets the view start time, then blocks this call until connections
                    // to all other servers in the datacenter are up.
                    long startTime = ((ViewInitMessage) message).getViewStart();
                    ViewManager.instance().setStartTime(startTime);
                    initConnectionToOtherNodes();
                    break;
                case TransactionRequest:
                    onTransactionRequest((TransactionRequestMessage) message);
                    break;
                case ForwardPass: {
                    forwardPass(((TransactionMessage) message).getTransaction());
                    break;
                }
                case BackwardPass: {
                    Transaction bpTransaction = ((TransactionMessage) message).getTransaction();
                    backwardPass(bpTransaction);
                    break;
                }

                case MajorityVoteDone: {
                    onMajorityVoteDone(((MajorityVoteDoneMessage) message).getTransaction());
                    break;
                }

                case Catchup: {
                    onCatchup((CatchupMessage) message);
                    break;
                }
                case TranEndPoint:
                    onReceivedEndPoints((TranEndPointMessage) message);
                    break;

                case DependencyCheckResult:
                    onReceivedDependencyResult((DependencyResultMessage) message);
                    break;
                case CQLPrepare:
                    onCQLPrepare((CQLPrepareMessage) message);
                    break;
                case CQLRequest:
                    onCQLRequest((CQLRequestMessage) message);
                    break;

                case TransactionResponse:
                    onTxnResponse((TransactionResponseMessage) message);
                    break;

                case Commit:
                    onCommitMessage((CommitMessage) message);
                    break;
                case ReadonlyTxn:
                    readonlyTxnManager.onReadForReadonlyTxn((ReadonlyTxnMessage) message);
                    break;
                case ReadonlyResult:
                    readonlyTxnManager.onReceivedReadonlyResult((ReadonlyResultMessage) message);
                    break;
                case ReadonlyCheckDone:
                    // The commit flag carried by the check-done message decides whether the client
                    // gets Succeed or Aborted.
                    doReturnTxn(((ReadonlyReturnCheckDoneMessage) message).getTransaction(),
                            ((ReadonlyReturnCheckDoneMessage) message).isCommit());
                    break;
                case TxnFromRemote:
                    onTxnFromRemoteDC((TxnFromRemoteMessage) message);
                    break;

                case Abort:
                    onAborted(((AbortMessage) message).getTransaction());
                    break;

                default:
                    break;
            }
        } catch (Throwable t) {
            logger.error("Exception on receive message " + message + ", error: " + t);
            t.printStackTrace();
        }
    }

    private void initConnectionToOtherNodes() {
        List<NodeID> servers = APIFactory.getAllServersInSameDC(getID());
        for (NodeID server : servers) {
            if (!server.equals(getID())) {
                // Retries every 100 ms until the connection succeeds. On interrupt it restores the
                // interrupt flag and skips the remaining servers.
                while (!APIFactory.getHTTPClient().initConnection(server)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Queues a remote transaction by its expected execution view, exactly as local update
     * transactions are queued. It shares the monitor with executeTxns.
     */
    private synchronized void onTxnFromRemoteDC(TxnFromRemoteMessage message) {
        Transaction txn = message.getTransaction();
        int executionView = txn.getID().expectedExecutionView();
        // Gets or creates the set for the view. The put is needed only when a new set was created.
        Set<ITransaction> txns = tobeExecutedTransactions.get(executionView);
        if (txns == null) {
            txns = Sets.newConcurrentHashSet();
        }
        txns.add(txn);
        tobeExecutedTransactions.put(executionView, txns);
        logger.debug(getCurrentViewStr() + " add {" + txn.getID() + "} RemoteTxn to View " + executionView);
    }

    private void onTxnResponse(TransactionResponseMessage message) {
        // Only an embedded receiver can take the response. Without one, the response is logged and
        // dropped.
        if (txnResponseReceiver != null) {
            txnResponseReceiver.onTxnResponse(message);
        } else {
            logger.warn("Server " + getID() + " recived transaction response but it doesn't have TxnResponseReceiver");
        }
    }

    private void onCQLPrepare(CQLPrepareMessage message) {
        // Passes the statement to the proxy for preparation and sends no reply.
        proxy.prepareCQL(message.getPrepareSatement());
    }

    private void onCQLRequest(CQLRequestMessage message) {
        // execute CQL;
        String cql = message.getRequest().getCql();
        // Runs the CQL directly on the proxy, outside any transaction. The reply is always marked
        // Succeed and carries the result set, with the message ID used as the request ID.
        ResultSet resultSet = proxy.executeCQL(cql);

        TransactionResponseMessage responseMsg = new TransactionResponseMessage(
                getID(),
                message.getSenderID(),
                TransactionResponse.Result.Succeed,
                message.getID());

        responseMsg.setTxnResultSet(resultSet);

        // Follows the same rule as respond: a sender that is this node with an embedded receiver
        // gets the reply directly, and any other sender gets it over the network.
        if (txnResponseReceiver == null || !getID().equals(message.getSenderID())) {
            send(responseMsg);
        } else {
            txnResponseReceiver.onTxnResponse(responseMsg);
        }
    }

    /**
     * Uses the same get-or-create and put as onTxnFromRemoteDC, under the same monitor.
     */
    private synchronized void addToExecutionView(ITransaction transaction) {
        int executionView = transaction.getID().expectedExecutionView();
        Set<ITransaction> txns = tobeExecutedTransactions.get(executionView);
        if (txns == null) {
            txns = Sets.newConcurrentHashSet();
        }
        txns.add(transaction);
        tobeExecutedTransactions.put(executionView, txns);
        logger.debug(getCurrentViewStr() + "[AddToExecutionView] added {" + transaction.getID() + "} to view " + executionView);
    }

    private void onReceivedDependencyResult(DependencyResultMessage message) {
        TID tid = message.getTID();
        // Each resolved dependency is added to the manager and to both endpoint transactions when
        // this node knows them. Afterwards, the waiting backward-pass handler for this TID
        // resumes.
        BackwardPassHandler bpHandler = bpHandlers.get(tid);
        Set<TranDependency> dependencies = message.getDependencies();
        logger.debug(getCurrentViewStr() +
                " Received " + dependencies.size() + " dependencies from TransactionResolver");
        for (TranDependency dependency : dependencies) {
            dependencyManager.addDependency(dependency);

            ITransaction toTran = allTransactions.get(dependency.to);
            if (toTran != null) {
                toTran.addDepended(dependency.from, "from TransactionResolver");
            }

            ITransaction fromTran = allTransactions.get(dependency.from);
            if (fromTran != null) {
                fromTran.addDependant(dependency.to);
            }
        }
        bpHandler.onTranConflictsSolved();
    }

    /**
     * The view prefix used on this class's log lines.
     */
    public String getCurrentViewStr() {
        return "(View " + getCurrentView().getID() + ")";
    }

    @Override
    public boolean hasDependency(TranDependency dependency) {
        return dependencyManager.hasDependency(dependency);
    }

    @Override
    public boolean hasDependecyToOthers(TID tid) {
        return dependencyManager.hasDependecyToOthers(tid);
    }

    /**
     * Wakes the backward-pass handler of each dependant that is still in progress here. Dependants
     * without a handler are skipped.
     */
    public void wakeupDependedTransactions(ITransaction transaction) {
        Set<TID> dependants = transaction.getDenpendants();
        if (dependants != null && !dependants.isEmpty()) {
            logger.debug("Wakeup dependant transactions of " + transaction.getID());
            for (TID tid : dependants) {
                BackwardPassHandler bpHandler = bpHandlers.get(tid);
                if (bpHandler != null) {
                    bpHandler.wakeup();
                }
            }
        }
    }

    @Override
    public INodeProxy getProxy() {
        return proxy;
    }

}
