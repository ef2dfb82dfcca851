/*
 * Carries a transaction between nodes, starting as the Catchup type. Unlike most messages here,
 * its type, sender, receiver and transaction all have setters. One instance can therefore be
 * retyped, re-addressed or given another transaction after it is built.
 */
package mdtc.api.transaction.message;

import java.io.Serializable;

import mdtc.api.transaction.data.NodeID;
import mdtc.impl.transaction.Transaction;

public class CatchupMessage implements IMessage, Serializable {

	/**
	 * Defaults to Catchup; after setType, both getMessageType and toString report the new type.
	 */
	private MessageType messageType = MessageType.Catchup;
	private NodeID senderID;
	private NodeID receiverID;
	private Transaction transaction;
	
	public CatchupMessage(NodeID sender, NodeID receiver, Transaction transaction){
		this.senderID = sender;
		this.receiverID = receiver;
		this.transaction = transaction;
	}
	
	@Override
	public MessageType getMessageType() {
		return messageType;
	}

	@Override
	public NodeID getSenderID() {
		return senderID;
	}

	@Override
	public NodeID getReceiverID() {
		return receiverID;
	}
	
	public void setType(MessageType type) {
		this.messageType = type;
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
