/*
 * Ships many transactions at once under the TxnBactch type, grouped in a map so each group can be
 * handled separately. Sender and receiver are fixed at construction.
 */
package mdtc.api.transaction.message;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import mdtc.api.transaction.data.NodeID;
import mdtc.impl.transaction.Transaction;

public class TxnBatchMessage implements IMessage, Serializable {

    private final Map<Integer, List<Transaction>> transactions; // group transactions by view id
    private final NodeID sender;
    private final NodeID receiver;

    public TxnBatchMessage(NodeID sender, NodeID receiver, Map<Integer, List<Transaction>> transactions) {
        this.sender = sender;
        this.receiver = receiver;
        // Stores the caller's map by reference, so later changes to that map are visible through
        // getTransactions.
        this.transactions = transactions;
    }

    @Override
    public MessageType getMessageType() {
        return MessageType.TxnBactch;
    }

    @Override
    public NodeID getSenderID() {
        return this.sender;
    }

    @Override
    public NodeID getReceiverID() {
        return this.receiver;
    }

    public Map<Integer, List<Transaction>> getTransactions() {
        return transactions;
    }

    public String toString() {
        // Prints only the map's keys, not the transactions, e.g. "[TransactionBatch] batches for
        // view [3, 4] a->b".
        return "[" + this.getMessageType() + "] batches for view " + this.transactions.keySet() + " " + this.sender + "->" + this.receiver;
    }
}
