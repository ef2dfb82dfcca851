/*
 * Sends a whole transaction from one node to another under the Abort type. Sender, receiver and
 * transaction are fixed once built.
 */
package mdtc.api.transaction.message;

import java.io.Serializable;

import mdtc.api.transaction.data.NodeID;
import mdtc.impl.transaction.Transaction;

public class AbortMessage implements IMessage, Serializable {

	private final NodeID sender;
	private final NodeID receiver;
	private final Transaction txn;
	
	public AbortMessage(NodeID sender, NodeID receiver, Transaction txn) {
		this.sender = sender;
		this.receiver = receiver;
		this.txn = txn;
	}
	
	@Override
	public MessageType getMessageType() {
		return MessageType.Abort;
	}

	@Override
	public NodeID getSenderID() {
		return sender;
	}

	@Override
	public NodeID getReceiverID() {
		return receiver;
	}
	
	public Transaction getTransaction() {
		return txn;
	}

	@Override
	public String toString() {
		// Reads the transaction's ID, so the transaction must be non-null.
		return "[" + getMessageType() + "] {"+this.txn.getID()+"} " + sender + "->" + receiver;
	}
}
