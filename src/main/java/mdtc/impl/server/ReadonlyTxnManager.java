/*
 * Coordinates read-only transactions on a server. A transaction is registered in readonlyTxns; on
 * a read request the server reads its own items through the proxy and returns the transaction to
 * the requester, handling it directly when the requester is itself. The requester merges each
 * sender's items into its registered copy, counts reports in numServerUpdated, and forwards the
 * transaction to the coordinator once the count equals its server count. Results for unregistered
 * transactions are logged and dropped, so registration must come first.
 */
package mdtc.impl.server;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.data.TID;
import mdtc.api.transaction.data.TItem;
import mdtc.api.transaction.message.ReadonlyResultMessage;
import mdtc.api.transaction.message.ReadonlyReturnCheckMessage;
import mdtc.api.transaction.message.ReadonlyTxnMessage;
import mdtc.impl.APIFactory;
import mdtc.impl.transaction.Transaction;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ReadonlyTxnManager {

    private static final Logger logger = LogManager.getLogger(ReadonlyTxnManager.class);

    private final Server server;
    private final Map<TID, Transaction> readonlyTxns;

    /**
     * Counts merged result messages per transaction; an entry is created on the first result and
     * is not removed here.
     */
    private final Map<TID, AtomicInteger> numServerUpdated;

    public ReadonlyTxnManager(Server server) {
        this.server = server;
        this.readonlyTxns = Maps.newConcurrentMap();
        this.numServerUpdated = Maps.newConcurrentMap();
    }

    public void onReceivedReadOnlyTxn(Transaction transaction) {
        this.readonlyTxns.put(transaction.getID(), transaction);
    }

    public void onReadForReadonlyTxn(ReadonlyTxnMessage readonlyTxnMessage) {

        // Only this server's share of the items goes to the proxy, and the items it returns
        // replace that share.
        List<TItem> readItems = this.server.getProxy()
                .commit(readonlyTxnMessage.getTransaction().getTransactionItems(this.server.getID()));
        Transaction transaction = readonlyTxnMessage.getTransaction();
        transaction.updateItems(this.server.getID(), readItems);

        if (readonlyTxnMessage.getSenderID().equals(this.server.getID())) {
            this.onReceivedReadonlyResult(new ReadonlyResultMessage(this.server.getID(), this.server.getID(),
                    transaction));
        } else {
            this.server
                    .send(new ReadonlyResultMessage(this.server.getID(), readonlyTxnMessage.getSenderID(), transaction));
        }
    }

    /**
     * Synchronized so the read, increment, put and threshold check act as one step; every message
     * counts, so a repeated result from one sender is counted again.
     */
    public synchronized void onReceivedReadonlyResult(ReadonlyResultMessage message) {

        Transaction localTxn = this.readonlyTxns.get(message.getTransaction().getID());

        if (localTxn == null) {
            logger.warn("Null local readonly Txn {" + message.getTransaction().getID() + "}");
            return;
        }

        Map<NodeID, List<TItem>> allItems = message.getTransaction().getTransactionItems().getAllItems();
        if (allItems == null) {
            logger.warn("Null AllItems for txn {" + message.getTransaction().getID() + "}");
            return;
        }

        localTxn.updateItems(message.getSenderID(), allItems.get(message.getSenderID()));

        AtomicInteger num = this.numServerUpdated.get(localTxn.getID());

        if (num == null) {
            num = new AtomicInteger(1);
        } else {
            num.incrementAndGet();
        }

        this.numServerUpdated.put(localTxn.getID(), num);

        // Once every involved server has reported its reads, hand the transaction to the coordinator
        if (num.intValue() == localTxn.getServers().size()) {
            // Equality check: with three servers the third result sends once, and later results
            // push the count past three and send nothing.
            this.server.send(new ReadonlyReturnCheckMessage(this.server.getID(),
                    APIFactory.getCoordinatorID(), localTxn));
        }
    }
}
