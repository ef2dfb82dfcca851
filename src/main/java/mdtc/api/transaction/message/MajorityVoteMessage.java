/*
 * Carries a transaction under the MajorityVote type and records when the message object was built,
 * in wall-clock milliseconds. Sender, receiver and transaction can be reset later, but the
 * creation time cannot.
 */
package mdtc.api.transaction.message;

import java.io.Serializable;

import mdtc.api.transaction.data.NodeID;
import mdtc.impl.transaction.Transaction;

public class MajorityVoteMessage implements IMessage, Serializable {
	/**
	 * A fixed serial version keeps serialized instances readable after compatible class changes.
	 */
	private static final long serialVersionUID = 996711937654132455L;
	private NodeID senderID;
	private NodeID receiverID;
	private Transaction transaction;

	/**
	 * Not transient, so serialized copies carry the original creation time.
	 */
	private long createdTimestamp;

	public MajorityVoteMessage(NodeID sender, NodeID receiver, Transaction transaction) {
		this.senderID = sender;
		this.receiverID = receiver;
		this.transaction = transaction;
		// Set only here, so re-addressing with the setters keeps the first creation time.
		this.createdTimestamp = System.currentTimeMillis();
	}

	public long getCreatedTimestamp() {
		return createdTimestamp;
	}
	
	@Override
	public MessageType getMessageType() {
		return MessageType.MajorityVote;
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
		return "[" + getMessageType() + "] {" + transaction.getID() + "} " + senderID + "->" + receiverID;
	}
	
}
