/*
 * General-purpose immutable envelope whose message type is chosen by the caller. One class can
 * therefore carry a transaction under any MessageType instead of needing a separate class per
 * type.
 */
package mdtc.api.transaction.message;

import java.io.Serializable;

import mdtc.api.transaction.data.NodeID;
import mdtc.impl.transaction.Transaction;

public class TransactionMessage implements IMessage, Serializable {


    private final MessageType messageType;
    private final NodeID sender;
    private final NodeID receiver;
    private final Transaction transaction;

    public TransactionMessage(MessageType messageType, NodeID sender, NodeID receiver, Transaction transaction) {
        this.sender = sender;
        this.receiver = receiver;
        this.messageType = messageType;
        this.transaction = transaction;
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
    
    public Transaction getTransaction(){
    	return this.transaction;
    }

    /**
     * Shows the caller's type in brackets, e.g. "[Commit] {id} a->b", and reads the transaction's
     * ID, so the transaction must be non-null.
     */
    public String toString() {
        return "[" + this.messageType + "] {" + this.transaction.getID() + "} " + this.sender + "->" + this.receiver;
    }

}
