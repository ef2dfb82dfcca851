/*
 * Carries a statement text to prepare from one node to another under the CQLPrepare type. Every
 * field is fixed once built.
 */
package mdtc.api.transaction.message;

import java.io.Serializable;

import mdtc.api.transaction.data.NodeID;

public class CQLPrepareMessage implements IMessage, Serializable {

	/**
	 * A fixed serial version keeps serialized instances readable after compatible class changes.
	 */
	private static final long serialVersionUID = -3292190877865976080L;
	private final NodeID sender;
	private final NodeID receiver;
	/**
	 * Statement text sent exactly as given to the constructor and returned by getPrepareSatement.
	 */
	private final String prepareSatement;
	
	public CQLPrepareMessage(NodeID sender, NodeID receiver, String prepareStatement) {
		this.sender = sender;
		this.receiver = receiver;
		this.prepareSatement = prepareStatement;
	}
	
	public String getPrepareSatement() {
		return prepareSatement;
	}
	
	@Override
	public MessageType getMessageType() {
		return MessageType.CQLPrepare;
	}

	@Override
	public NodeID getSenderID() {
		return sender;
	}

	@Override
	public NodeID getReceiverID() {
		return receiver;
	}

	@Override
	public String toString() {
		return "[" + getMessageType() + "] Statement: " + prepareSatement + " " + sender + "->" + receiver;
	}
}
