/*
 * Immutable envelope under the ReadonlyTxn type that carries one transaction from a sender node to
 * a receiver.
 */
package mdtc.api.transaction.message;

import java.io.Serializable;

import mdtc.api.transaction.data.NodeID;
import mdtc.impl.transaction.Transaction;

public class ReadonlyTxnMessage implements IMessage, Serializable {

	/**
	 * Java otherwise derives serialVersionUID from the class structure. Pinning it keeps
	 * serialized instances readable after compatible class changes.
	 */
	private static final long serialVersionUID = -6444119955778985565L;
	
	private final NodeID sender;
	private final NodeID receiver;
	private final Transaction transaction;
	
	public ReadonlyTxnMessage(NodeID sender, NodeID receiver, Transaction transaction) {
		this.sender = sender;
        this.receiver = receiver;
        this.transaction = transaction;
	}
	
    @Override
    public MessageType getMessageType() {
        return MessageType.ReadonlyTxn;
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
     * Prints "[ReadonlyTransaction] {id} sender->receiver", so the transaction must be non-null.
     */
    public String toString() {
    	return "[" + this.getMessageType() + "] {" + this.transaction.getID() + "} " + this.sender + "->" + this.receiver;
    }
}
