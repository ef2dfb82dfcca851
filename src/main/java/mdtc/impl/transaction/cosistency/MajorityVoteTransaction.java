/*
 * Pairs a transaction with the node whose copy it came from, for majority voting.
 */
package mdtc.impl.transaction.cosistency;

import mdtc.api.transaction.data.NodeID;
import mdtc.impl.transaction.Transaction;

public class MajorityVoteTransaction {
    public final Transaction transaction;
    public final NodeID lastNodeID;

    public MajorityVoteTransaction(NodeID lastNodeID, Transaction transaction) {
        super();
        this.lastNodeID = lastNodeID;
        this.transaction = transaction;
    }

    /**
     * Equality and hash use only the dependency collection, ignoring the sender and the rest of
     * the transaction, so copies from different nodes with the same dependencies are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof MajorityVoteTransaction)) {
            return false;
        }
        MajorityVoteTransaction another = (MajorityVoteTransaction) o;
        return transaction.getDepenedTransactions().equals(another.transaction.getDepenedTransactions());
    }

    @Override
    public int hashCode() {
        return transaction.getDepenedTransactions().hashCode();
    }
}
