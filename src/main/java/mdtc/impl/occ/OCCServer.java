/*
 * Runs the server side of an optimistic commit. It splits a client transaction across the servers
 * that own its keys, stamps each item with a per-key timestamp, and forwards the assembled
 * transaction to the coordinator for validation. The originating server sends OCCExecute to each
 * participant, handling its own share through onReceived. It counts the OCCExecuted replies, then
 * sends OCCCommit to the coordinator, which answers with OCCAbort or OCCCommitted and sends
 * OCCSync to any replicas. On commit, every participant is told to write its items to the store
 * and the client gets a reply. Replies use the local txnResponseReceiver when one was given,
 * otherwise the proxy.
 */
package mdtc.impl.occ;

import com.google.common.collect.Maps;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import mdtc.api.transaction.ITxnResponseReceiver;
import mdtc.api.transaction.client.ResultSet;
import mdtc.api.transaction.data.IsolationLevel;
import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.data.TID;
import mdtc.api.transaction.data.TItem;
import mdtc.api.transaction.data.TItems;
import mdtc.api.transaction.data.TKey;
import mdtc.api.transaction.data.TransactionRequest;
import mdtc.api.transaction.data.TransactionResponse;
import mdtc.api.transaction.message.CQLPrepareMessage;
import mdtc.api.transaction.message.CQLRequestMessage;
import mdtc.api.transaction.message.IMessage;
import mdtc.api.transaction.message.TranEndPointMessage;
import mdtc.api.transaction.message.TransactionRequestMessage;
import mdtc.api.transaction.message.TransactionResponseMessage;
import mdtc.api.transaction.roles.INode;
import mdtc.impl.APIFactory;
import mdtc.impl.proxy.INodeProxy;
import mdtc.impl.server.ServerUtils;
import mdtc.impl.transaction.Transaction;
import mdtc.impl.transaction.TransactionCache;
import mdtc.impl.view.ViewManager;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class OCCServer implements INode
{

    private static final Logger logger = LogManager.getLogger(OCCServer.class);

    private final NodeID id;

    private final ITxnResponseReceiver txnResponseReceiver;

    private final INodeProxy proxy;

    /**
     * Receives each transaction as onExecute begins stamping it.
     */
    private final TransactionCache txnCache;

    /**
     * Execute replies still awaited for each transaction this server originated.
     */
    private final Map<TID, AtomicInteger> executingTxns;

    /**
     * Transactions this server originated, into which each participant's stamped items are merged.
     */
    private final Map<TID, Transaction> executingTransactions;

    /**
     * Local timestamp per key. Writes increment it in onExecute and replica syncs raise it in
     * onSync; a key missing here counts as zero.
     */
    private final Map<TKey, AtomicInteger> keyTimestamp;

    public OCCServer(ITxnResponseReceiver txnResponseReceiver)
    {
        this.id = APIFactory.getLocalNodeID();
        this.txnResponseReceiver = txnResponseReceiver;

        // Node proxy
        this.proxy = APIFactory.getServerProxy(this);

        this.txnCache = new TransactionCache();

        this.executingTxns = Maps.newConcurrentMap();
        this.executingTransactions = Maps.newConcurrentMap();

        this.keyTimestamp = Maps.newConcurrentMap();
    }

    @Override
    public void start()
    {
        logger.info("Staring " + getClass().getSimpleName() + "...");
        ViewManager.instance().start();
        proxy.start();
    }

    @Override
    public void onReceived(IMessage message)
    {
        logger.debug("Received " + message);
        switch (message.getMessageType())
        {
            case TransactionRequest:
                onTransactionRequest((TransactionRequestMessage) message);
                break;
            case TranEndPoint:
                onReceivedEndPoints((TranEndPointMessage) message);
                break;
            case CQLPrepare:
                onCQLPrepare((CQLPrepareMessage) message);
                break;
            case CQLRequest:
                onCQLRequest((CQLRequestMessage) message);
                break;
            case OCCExecute:
                onExecute((OCCExecuteMessage) message);
                break;
            case OCCExecuted:
                onExecuted((OCCExecutedMessage) message);
                break;
            case OCCAbort:
                onAborted((OCCAbortMessage) message);
                break;
            case OCCSync:
                onSync((OCCSyncMessage) message);
                break;
            case OCCCommited:
                onCommitted((OCCCommittedMessage) message);
                break;
            case OCCWriteToKVStore:
                onWriteToKVStore((OCCWritetoKVStoreMessage) message);
                break;
        }
        logger.trace("Server processed message " + message);
    }

    private void onWriteToKVStore(OCCWritetoKVStoreMessage message)
    {
        Transaction txn = message.getTransaction();
        // Writes only the items that belong to this node, so each participant stores its own
        // share.
        proxy.commit(txn.getTransactionItems(getID()));
    }

    private void onCommitted(OCCCommittedMessage message)
    {
        Transaction txn = message.getTransaction();
        // Every participating server, this one included, is asked to write its share, and the
        // client reply is built after these requests are dispatched.
        for (NodeID server : txn.getServers())
        {
            if (getID().equals(server))
            {
                onReceived(new OCCWritetoKVStoreMessage(getID(), getID(), txn));
            }
            else
            {
                send(new OCCWritetoKVStoreMessage(getID(), server, txn));
            }
        }

        logger.debug("Transaction [" + txn.getRequsetID() + "] is [Returned]");
        TransactionResponseMessage responseMsg = new TransactionResponseMessage(getID(),
                txn.getClient(),
                TransactionResponse.Result.Succeed,
                txn.getRequsetID());

        responseMsg.setITems(txn.getTransactionItems());
        responseMsg.setTxnResultSet(txn.getResult());
        // Without a local receiver, the response goes over the proxy to the client named in the
        // transaction.
        if (txnResponseReceiver == null)
        {
            send(responseMsg);
        }
        else
        {
            txnResponseReceiver.onTxnResponse(responseMsg);
        }


    }

    /**
     * Applies a validated transaction on a replica. Each local key's timestamp is raised to the
     * item's stamp if larger and never lowered; the items are then committed and the coordinator
     * is acknowledged. Example: stored 3 with item 5 becomes 5, while stored 3 with item 2 stays
     * 3.
     */
    private synchronized void onSync(OCCSyncMessage message)
    {
        Transaction txn = message.getTransaction();
        List<TItem> items = txn.getTransactionItems(getID());
        for (TItem item : items)
        {
            AtomicInteger timestamp = keyTimestamp.get(item.txnKey);
            if (timestamp == null)
            {
                timestamp = new AtomicInteger();
            }
            if (timestamp.get() < item.occTimestamp)
            {
                timestamp.set(item.occTimestamp);
                // The put matters when the counter was created just above and is not yet in the
                // map.
                keyTimestamp.put(item.txnKey, timestamp);
            }
        }

        proxy.commit(items);

        send(new OCCSyncedMessage(getID(), message.getSenderID(), txn));
    }

    /**
     * Reports the abort to the client with ResultSet.ABORTED. The execution entries for this
     * transaction were already removed in onExecuted when the commit request went out.
     */
    private void onAborted(OCCAbortMessage message)
    {
        Transaction txn = message.getTransaction();

        logger.info("Transaction [" + txn.getRequsetID() + "] is [Aborted]");


        TransactionResponseMessage responseMsg = new TransactionResponseMessage(getID(),
                txn.getClient(),
                TransactionResponse.Result.Aborted,
                txn.getRequsetID());

        responseMsg.setITems(txn.getTransactionItems());
        responseMsg.setTxnResultSet(ResultSet.ABORTED);
        if (txnResponseReceiver == null)
        {
            send(responseMsg);
        }
        else
        {
            txnResponseReceiver.onTxnResponse(responseMsg);
        }

    }

    /**
     * Runs on the originating server. The stored transaction, not the one in the message, is
     * updated with the items the sender stamped, so the copy sent to the coordinator carries every
     * participant's timestamps.
     */
    private synchronized void onExecuted(OCCExecutedMessage message)
    {
        Transaction txn = executingTransactions.get(message.getTransaction().getID());
        txn.updateItems(message.getSenderID(), message.getTransaction().getTransactionItems(message.getSenderID()));
        AtomicInteger numLeft = executingTxns.get(txn.getID());

        // Replies are expected only for known transactions, because executeTransaction creates the
        // counter before sending any execute message.
        if (numLeft == null)
        {
            throw new RuntimeException("NumLeft should be found in executingTxns map");
        }

        int numLeftInt = numLeft.decrementAndGet();
        // Once the last participant has replied, the merged transaction goes to the coordinator
        // and local bookkeeping is dropped. The coordinator's reply carries the transaction back.
        if (numLeftInt == 0)
        {
            send(new OCCCommitMessage(getID(), APIFactory.getCoordinatorID(), txn));
            executingTxns.remove(txn.getID());
            executingTransactions.remove(txn.getID());
        }
    }

    /**
     * Stamps this server's items: a read takes the key's current timestamp, and any other
     * operation increments it first. Example: a key at 5 gives a read the stamp 5 and a write the
     * stamp 6, leaving the key at 6. The stamped transaction is returned to the sender.
     */
    private synchronized void onExecute(OCCExecuteMessage message)
    {
        Transaction txn = message.getTransaction();
        txnCache.commit(txn);
        List<TItem> items = txn.getTransactionItems(getID());
        for (TItem item : items)
        {
            AtomicInteger timestamp = keyTimestamp.get(item.txnKey);
            if (timestamp == null)
            {
                timestamp = new AtomicInteger();
            }
            int ts = timestamp.get();
            if (item.operation != TransactionRequest.Operation.Read)
            {
                ts = timestamp.incrementAndGet();
            }
            item.occTimestamp = ts;
            // Stores the counter in case it was newly created; for an existing key this puts back
            // the same object.
            keyTimestamp.put(item.txnKey, timestamp);
        }
        send(new OCCExecutedMessage(getID(), message.getSenderID(), txn));
    }

    @Override
    public void stop()
    {
        logger.info("Stopping " + getClass().getSimpleName() + "...");
        ViewManager.instance().stop();
        proxy.stop();
    }

    @Override
    public NodeID getID()
    {
        return id;
    }

    @Override
    public void send(IMessage message)
    {
        proxy.send(message);
    }

    @Override
    public InetSocketAddress getAddress()
    {
        return id.getAddress();
    }

    public void onTransactionRequest(TransactionRequestMessage requestMsg)
    {
        // The transaction proxy builds the items, and a null result means nothing is executed
        // here.
        TItems items = APIFactory.getTransactionProxy(getID()).buildTransactionItems(requestMsg, this);
        if (items != null)
        {
            executeTransaction(requestMsg.getRequest().getID(),
                    items, requestMsg.getRequest().getIsolationLevel(),
                    requestMsg.getSenderID());
        }
    }

    private void onReceivedEndPoints(TranEndPointMessage message)
    {
        executeTransaction(message.getRequestID(),
                ServerUtils.createTxnItems(getID(), message),
                message.isolationLevel, message.txnClient);
    }

    private void executeTransaction(String requestID,
                                    TItems items,
                                    IsolationLevel isolationLevel,
                                    NodeID txnClientID)
    {
        // The TID is built from the request ID, this datacenter's ID and -1.
        Transaction transaction = new Transaction(new TID(requestID,
                APIFactory.getDatacenterID(),
                -1),
                items,
                isolationLevel,
                txnClientID);
        List<NodeID> servers = transaction.getServers();
        // The counter and the transaction are stored before any execute message is sent, so every
        // reply finds them, including the reply to the local share.
        executingTxns.put(transaction.getID(), new AtomicInteger(servers.size()));
        executingTransactions.put(transaction.getID(), transaction);

        for (NodeID server : servers)
        {
            // This server's share is handled by calling onReceived directly instead of sending a
            // message to itself.
            if (getID().equals(server))
            {
                onReceived(new OCCExecuteMessage(getID(), server, transaction));
            }
            else
            {
                send(new OCCExecuteMessage(getID(), server, transaction));
            }
        }
    }

    private void onCQLPrepare(CQLPrepareMessage message)
    {
        proxy.prepareCQL(message.getPrepareSatement());
    }

    private void onCQLRequest(CQLRequestMessage message)
    {
        String cql = message.getRequest().getCql();
        ResultSet resultSet = proxy.executeCQL(cql);
        logger.debug("CQL execution result returned " + resultSet.allRows().size() + " rows.");
        TransactionResponseMessage responseMsg = new TransactionResponseMessage(getID(),
                message.getSenderID(),
                TransactionResponse.Result.Succeed,
                message.getID());
        responseMsg.setTxnResultSet(resultSet);
        // The local receiver is used only when it exists and the request came from this node.
        // Otherwise the result goes back over the proxy to the sender.
        if (txnResponseReceiver == null || !getID().equals(message.getSenderID()))
        {
            send(responseMsg);
        }
        else
        {
            txnResponseReceiver.onTxnResponse(responseMsg);
        }
    }
}
