/*
 * Immutable envelope under the ReadolnyReturnCheck type that carries one transaction from sender
 * to receiver, with read-only getters.
 */
package mdtc.api.transaction.message;

import java.io.Serializable;

import mdtc.api.transaction.data.NodeID;
import mdtc.impl.transaction.Transaction;

public class ReadonlyReturnCheckMessage implements IMessage, Serializable {

	private final NodeID sender;
    private final NodeID receiver;
	private final Transaction transaction;
	
	public ReadonlyReturnCheckMessage(NodeID sender, NodeID receiver, Transaction transaction) {
		this.sender = sender;
        this.receiver = receiver;
        this.transaction = transaction;
	}
	
    @Override
    public MessageType getMessageType() {
        // Log lines show this constant's id, "ReadonlyReturnConditionCheck", not the constant
        // name.
        return MessageType.ReadolnyReturnCheck;
    }

	@Override
	public NodeID getSenderID() {
		return this.sender;
	}

	@Override
	public NodeID getReceiverID() {
		return this.receiver;
	}
	
	public Transaction getTransaction() {
		return this.transaction;
	}
	
    /**
     * Builds the log line from the transaction's ID, so a null transaction makes this call throw.
     */
    public String toString() {
    	return "[" + this.getMessageType() + "] {" + this.transaction.getID() + "} " + this.sender + "->" + this.receiver;
    }
}
