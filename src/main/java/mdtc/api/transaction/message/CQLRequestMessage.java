/*
 * Wraps a CQLRequest for sending between nodes under the CQLRequest type.
 */
package mdtc.api.transaction.message;

import java.io.Serializable;

import mdtc.api.transaction.data.CQLRequest;
import mdtc.api.transaction.data.NodeID;

public class CQLRequestMessage implements IMessage, Serializable {

	private final NodeID sender;
	private final NodeID receiver;
	private final CQLRequest request;
	
	public CQLRequestMessage(NodeID sender, NodeID receiver, CQLRequest request) {
		this.sender = sender;
		this.receiver = receiver;
		this.request = request;
	}
	
	@Override
	public MessageType getMessageType() {
		return MessageType.CQLRequest;
	}

	@Override
	public NodeID getSenderID() {
		return sender;
	}

	@Override
	public NodeID getReceiverID() {
		return receiver;
	}
	
	public CQLRequest getRequest() {
		return this.request;
	}

	/**
	 * Forwards to the wrapped request, which must therefore be non-null.
	 */
	public String getID() {
		return this.request.getID();
	}

	@Override
	public String toString() {
		// The request part comes from CQLRequest.toString, so only its isolation level and
		// statement appear.
		return "[" + getMessageType() + "] " + request + " " + sender + "->" + receiver;
	}
}
