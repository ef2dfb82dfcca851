/*
 * Carries a transaction under the MajorityVoteDone type. Sender, receiver and transaction have
 * setters, so an instance can be re-addressed or given another transaction after it is built. The
 * type stays fixed.
 */
package mdtc.api.transaction.message;

import java.io.Serializable;

import mdtc.api.transaction.data.NodeID;
import mdtc.impl.transaction.Transaction;

public class MajorityVoteDoneMessage implements IMessage, Serializable {
	
	private NodeID senderID;
	private NodeID receiverID;
	private Transaction transaction;
	
	public MajorityVoteDoneMessage(NodeID sender, NodeID receiver,
			Transaction transaction) {
		this.senderID = sender;
		this.receiverID = receiver;
		this.transaction = transaction;
	}
	
	@Override
	public MessageType getMessageType() {
		return MessageType.MajorityVoteDone;
	}

	@Override
	public NodeID getSenderID() {
		return senderID;
	}

	@Override
	public NodeID getReceiverID() {
		return receiverID;
	}
	
	public void setSenderID(NodeID senderID) {
		this.senderID = senderID;
	}

	public void setReceiverID(NodeID receiverID) {
		this.receiverID = receiverID;
	}
	
	public Transaction getTransaction() {
		return transaction;
	}

	public void setTransaction(Transaction transaction) {
		this.transaction = transaction;
	}

	@Override
	public String toString() {
		// Reads the transaction's ID, so a transaction must be set.
		return "[" + getMessageType() + "] {" + transaction.getID() + "} " + senderID + "->" + receiverID;
	}
}
