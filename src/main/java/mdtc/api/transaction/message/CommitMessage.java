/*
 * Sends one transaction ID from one node to another under the Commit type. The ID is exposed as a
 * public final field rather than through a getter.
 */
package mdtc.api.transaction.message;

import java.io.Serializable;

import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.data.TID;

public class CommitMessage implements IMessage, Serializable {

	private final NodeID sender;
	private final NodeID receiver;
	public final TID transactionID;
	
	public CommitMessage(NodeID sender, NodeID reciever, TID transactionID) {
		this.sender = sender;
		this.receiver = reciever;
		this.transactionID = transactionID;
	}
	
	@Override
	public MessageType getMessageType() {
		return MessageType.Commit;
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
		return "[" + getMessageType() + "] {"+this.transactionID+"} " + sender + "->" + receiver;
	}
}
