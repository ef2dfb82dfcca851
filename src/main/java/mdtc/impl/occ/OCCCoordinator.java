/*
 * Validates transactions optimistically for the servers and, once a transaction passes, drives its
 * replication before announcing the commit. A server's OCCCommit request is checked key by key
 * against the highest timestamp this coordinator has accepted. A failure answers the issuing
 * server with OCCAbort. A pass records the new timestamps and either replies OCCCommitted at once
 * or sends OCCSync to each replica and waits. Each OCCSynced reply counts down a per-transaction
 * counter, and the last one sends OCCCommitted to the server that issued the request; the maps
 * keyed by transaction ID hold that state in between.
 */
package mdtc.impl.occ;

import com.google.common.collect.Maps;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.data.TID;
import mdtc.api.transaction.data.TItem;
import mdtc.api.transaction.data.TKey;
import mdtc.api.transaction.data.TransactionRequest;
import mdtc.api.transaction.message.IMessage;
import mdtc.api.transaction.roles.INode;
import mdtc.impl.APIFactory;
import mdtc.impl.proxy.INodeProxy;
import mdtc.impl.transaction.Transaction;
import mdtc.impl.twopl.TwoPLUtils;
import mdtc.impl.view.ViewManager;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class OCCCoordinator implements INode
{

    private static final Logger logger = LogManager.getLogger(OCCCoordinator.class);

    private final NodeID id;
    private final INodeProxy proxy;


    /**
     * Datacenter number of each server, used to convert a transaction for a replica's own
     * datacenter before syncing it.
     */
    private final Map<NodeID, Integer> serverDCNumber;

    /**
     * Highest timestamp accepted so far for each key; a key absent here counts as zero during
     * validation.
     */
    private final Map<TKey, AtomicInteger> keyTimestamp;

    /**
     * Number of replica acknowledgements still outstanding for each transaction being synced.
     */
    private final Map<TID, AtomicInteger> inSyncTxns;

    /**
     * Server that sent the commit request, which is where the final OCCCommitted or OCCAbort reply
     * goes.
     */
    private final Map<TID, NodeID> txnIssuedServer;

    /**
     * Validated transaction held until its last replica acknowledges, so that the committed reply
     * can carry it.
     */
    private final Map<TID, Transaction> executedTransactions;

    public OCCCoordinator()
    {
        this.id = APIFactory.getCoordinatorID();
        this.proxy = APIFactory.getCoordinatorProxy(this);

        this.serverDCNumber = APIFactory.getAllServerDCs();

        this.keyTimestamp = Maps.newConcurrentMap();

        this.inSyncTxns = Maps.newConcurrentMap();
        this.txnIssuedServer = Maps.newConcurrentMap();
        this.executedTransactions = Maps.newConcurrentMap();
    }

    @Override
    public NodeID getID()
    {
        return id;
    }

    @Override
    public void start()
    {
        logger.info("Staring " + getClass().getSimpleName() + "...");
        ViewManager.instance().start();
        proxy.start();
    }

    @Override
    public void stop()
    {
        logger.info("Stopping " + getClass().getSimpleName() + "...");
        ViewManager.instance().stop();
        proxy.stop();
    }

    @Override
    public void send(IMessage message)
    {
        logger.trace("Send " + message);
        proxy.send(message);
    }

    @Override
    public synchronized void onReceived(IMessage message)
    {
        logger.trace("Received " + message);
        switch (message.getMessageType())
        {
            case OCCCommit:
                onCommitRequest((OCCCommitMessage) message);
                break;
            case OCCSynced:
                onSynced((OCCSyncedMessage) message);
                break;
        }
        logger.trace("OCCCoordinator processed message " + message);
    }

    private void onSynced(OCCSyncedMessage message)
    {
        Transaction txn = message.getTransaction();

        AtomicInteger numLeft = inSyncTxns.get(txn.getID());
        // The counter was set to the replica count in onCommitRequest. The reply that brings it to
        // zero sends the committed message and drops all three per-transaction entries.
        int numLeftInt = numLeft.decrementAndGet();
        if (numLeftInt == 0)
        {
            send(new OCCCommittedMessage(getID(), txnIssuedServer.remove(txn.getID()), executedTransactions.remove(txn.getID())));
            inSyncTxns.remove(txn.getID());
        }
        else
        {
            inSyncTxns.put(txn.getID(), numLeft);
        }
    }

    private void onCommitRequest(OCCCommitMessage message)
    {
        Transaction txn = message.getTransaction();
        // Recorded first, so the reply target is known whether the transaction aborts, commits
        // directly or waits for replicas.
        txnIssuedServer.put(txn.getID(), message.getSenderID());

        boolean shouldAbort = false;
        // Every item is checked rather than stopping at the first failure, so each conflicting key
        // is logged.
        for (TItem item : txn.getAllItems())
        {
            AtomicInteger timestamp = keyTimestamp.get(item.txnKey);
            if (timestamp == null)
            {
                timestamp = new AtomicInteger();
            }
            // A stored timestamp newer than the item's means the key changed after the item was
            // stamped, and an equal timestamp is accepted only for a read. Example: with K stored
            // at 3, a write stamped 4 passes and raises K to 4. A second write also stamped 4 then
            // aborts, and a read stamped 3 aborts because 4 > 3.
            if (timestamp.intValue() > item.occTimestamp
                    || (timestamp.intValue() == item.occTimestamp && item.operation != TransactionRequest.Operation.Read))
            {
                shouldAbort = true;
                logger.debug("Txn {" + txn.getID() + " should abort since its key " + item.txnKey + " has smaller" +
                        " timestamp than coordinator.");
            }
        }
        if (shouldAbort)
        {
            txnIssuedServer.remove(txn.getID());
            send(new OCCAbortMessage(getID(), message.getSenderID(), txn));
        }
        else
        {
            // Only a transaction that passes on every key advances the keys' timestamps
            for (TItem item : txn.getAllItems())
            {
                // The item passed, so its timestamp is at least the stored one, and stored
                // timestamps therefore never decrease.
                keyTimestamp.put(item.txnKey, new AtomicInteger(item.occTimestamp));
            }
            List<NodeID> replicas = APIFactory.getReplicas(txn);
            // With no replicas there is nothing to wait for, so the commit is acknowledged
            // immediately.
            if (replicas == null || replicas.isEmpty())
            {
                send(new OCCCommittedMessage(getID(), txnIssuedServer.remove(txn.getID()), txn));
            }
            else
            {
                // The counter and the transaction are stored before any sync is sent, so that
                // onSynced finds them.
                inSyncTxns.put(txn.getID(), new AtomicInteger(replicas.size()));
                executedTransactions.put(txn.getID(), txn);
                for (NodeID replica : replicas)
                {
                    // Each replica receives the transaction converted with that replica's own
                    // datacenter number from serverDCNumber.
                    Transaction txnConverted = TwoPLUtils.convertToLocalDC(message.getTransaction(), serverDCNumber.get(replica));
                    send(new OCCSyncMessage(getID(), replica, txnConverted));
                }
            }
        }
    }

    @Override
    public InetSocketAddress getAddress()
    {
        return id.getAddress();
    }

    /**
     * Pairs a key, fixed at construction, with a transaction field that stays null until assigned.
     */
    public static class LockingState
    {

        final TKey key;
        Transaction lockedTxn;

        public LockingState(TKey key)
        {
            this.key = key;
        }


    }
}
