/*
 * Immutable reply under the ReadonlyCheckDone type that pairs a transaction with a boolean outcome
 * read through isCommit. The receiver learns both which transaction was checked and the decision
 * reached for it.
 */
package mdtc.api.transaction.message;

import java.io.Serializable;

import mdtc.api.transaction.data.NodeID;
import mdtc.impl.transaction.Transaction;

public class ReadonlyReturnCheckDoneMessage implements IMessage, Serializable {
	private final NodeID sender;
    private final NodeID receiver;
	private final Transaction transaction;
	/**
	 * The outcome flag is fixed at construction. It is not part of toString, so log lines do not
	 * show whether the result was commit.
	 */
	private final boolean commit;
	
	public ReadonlyReturnCheckDoneMessage(NodeID sender, NodeID receiver, Transaction transaction, boolean commit) {
		this.sender = sender;
        this.receiver = receiver;
        this.transaction = transaction;
        this.commit = commit;
	}
	
	public MessageType getMessageType() {
		return MessageType.ReadonlyCheckDone;
	}

    public NodeID getSenderID() {
        return this.sender;
    }

    public NodeID getReceiverID() {
        return this.receiver;
    }
    
    public boolean isCommit() {
    	return this.commit;
    }
    
    public Transaction getTransaction() {
    	return this.transaction;
    }
    
    public String toString() {
    	return "[" + this.getMessageType() + "] {" + this.transaction.getID() + "} " + this.sender + "->" + this.receiver;
    }
}
