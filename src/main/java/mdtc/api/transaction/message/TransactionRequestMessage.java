/*
 * Immutable envelope that carries a TransactionRequest from sender to receiver. Its type is kept
 * in a field but is always fixed to TransactionRequest by the constructor.
 */
package mdtc.api.transaction.message;

import java.io.Serializable;

import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.data.TransactionRequest;

public class TransactionRequestMessage implements IMessage, Serializable {


    private final MessageType messageType;
    private final NodeID sender;
    private final NodeID receiver;
    private final TransactionRequest request;

    public TransactionRequestMessage(NodeID sender, NodeID receiver, TransactionRequest request) {
        this.sender = sender;
        this.receiver = receiver;
        this.request = request;
        this.messageType = MessageType.TransactionRequest;
    }

    public MessageType getMessageType() {
        return this.messageType;
    }


    public NodeID getSenderID() {
        return this.sender;
    }

    public NodeID getReceiverID() {
        return this.receiver;
    }

    public TransactionRequest getRequest() { return this.request; }

    /**
     * Takes the ID from the request rather than from a Transaction, giving "[TransactionRequest]
     * {id} a->b". The request must be non-null.
     */
    public String toString() {
        return "[" + this.messageType + "] {" + this.request.getID() + "} " + this.sender + "->" + this.receiver;
    }

}
