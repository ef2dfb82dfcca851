/*
 * Serves as both request and response for locating endpoints. The request side holds a keyspace,
 * isolation level, items and transaction client, and the response side fills the endpoints map,
 * which starts empty. Fields are public, and only sender and receiver are non-final, so they can
 * be reassigned. requestID appears in braces in the log line.
 */
package mdtc.api.transaction.message;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import mdtc.api.transaction.data.IsolationLevel;
import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.data.TItem;

public class TranEndPointMessage implements IMessage, Serializable {

    /**
     * request
     */
    public final String keyspace;

    public final IsolationLevel isolationLevel;

    public final List<TItem> items;

	/**
     * response
     */
    public final Map<String, List<NodeID>> endpoints;

    public final String requestID;
    
    public final NodeID txnClient;

    public NodeID sender;

    public NodeID receiver;

    public TranEndPointMessage(
            String requestID,
            NodeID sender,
            NodeID receiver,
            String keyspace,
            List<TItem> items,
            IsolationLevel isolationLevel,
    		NodeID txnClient) {

        this.requestID = requestID;
        this.sender = sender;
        this.receiver = receiver;
        this.keyspace = keyspace;
        this.items = items;
        // The map reference is final but the HashMap itself is mutable, so endpoints are added
        // into it rather than assigned.
        this.endpoints = Maps.newHashMap();
        this.isolationLevel = isolationLevel;
        this.txnClient = txnClient;
    }

    public MessageType getMessageType() {
        return MessageType.TranEndPoint;
    }

    public NodeID getSenderID() {
        return this.sender;
    }

    public NodeID getReceiverID() {
        return this.receiver;
    }

    /**
     * Returns a fresh list of each item's key in item order; e.g. items with keys "a" and "b" give
     * ["a", "b"]. An empty items list gives an empty list.
     */
    public List<String> getKeys() {
        List<String> keys = Lists.newArrayList();
        for(TItem item: this.items){
            keys.add(item.getKey());
        }
        return keys;
    }

	public String toString() {
        return "[" + getMessageType() + "] {" + requestID + "} " + sender + "->" + receiver + ", TxnClient: " + this.txnClient + ", keysapce: " + this.keyspace + ", Items: " + this.items;
    }

	public String getRequestID() {
		return requestID;
	}
}
