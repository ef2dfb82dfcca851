/*
 * Common contract for messages between nodes: a type tag plus sender and receiver IDs.
 */
package mdtc.api.transaction.message;

import mdtc.api.transaction.data.NodeID;

public interface IMessage {

	MessageType getMessageType();
	
	NodeID getSenderID();
	
	NodeID getReceiverID();
	
}
