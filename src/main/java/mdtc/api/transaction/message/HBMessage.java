/*
 * A message with no payload, typed HB, that names only its sender and receiver.
 */
package mdtc.api.transaction.message;

import java.io.Serializable;

import mdtc.api.transaction.data.NodeID;

public class HBMessage implements IMessage, Serializable {
	
	/**
	 * Set to HB in the constructor and never changed.
	 */
	private final MessageType messageType;
	private final NodeID sender;
	private final NodeID receiver;
	
	public HBMessage(NodeID sender, NodeID receiver) {
		this.sender = sender;
		this.receiver = receiver;
		this.messageType = MessageType.HB;
	}
	
	@Override
	public MessageType getMessageType() {
		return messageType;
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
		return "[" + messageType + "] " + sender + "->" + receiver;
	}
}
