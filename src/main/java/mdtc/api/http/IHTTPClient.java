package mdtc.api.http;

import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.message.IMessage;

/**
 * Client side of node messaging: open a connection to a NodeID with initConnection, then send
 * messages one at a time.
 */
public interface IHTTPClient {
	/**
	 * Init a connection with the specified node to send in/out messages.
	 * @param nodeID
	 * @return true if the connection is successfully created, otherwise false.
	 */
	boolean initConnection(NodeID nodeID);
	
	/**
	 * Unicast a message.
	 * @param message
	 */
	void sendMessage(IMessage message);
	
	/**
	 * Close all the connections. 
	 */
	void close();
}
