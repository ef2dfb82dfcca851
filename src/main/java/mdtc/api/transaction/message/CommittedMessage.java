/*
 * An immutable message reporting that a transaction has committed, carried from one node to
 * another. Its type is fixed to Committed, and the sender, receiver and transaction ID are all set
 * once in the constructor.
 */
package mdtc.api.transaction.message;

import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.data.TID;

public class CommittedMessage implements IMessage {

    private final NodeID sender;
    private final NodeID receiver;
    /**
     * Public and final, so handlers read the transaction ID directly rather than through a getter.
     */
    public final TID transactionID;

    public CommittedMessage(NodeID sender, NodeID reciever, TID transactionID) {
        this.sender = sender;
        this.receiver = reciever;
        this.transactionID = transactionID;
    }

    @Override
    public MessageType getMessageType() {
        return MessageType.Committed;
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
        // Yields the bracketed type, the transaction ID in braces, then sender->receiver.
        return "[" + getMessageType() + "] {" + transactionID + "} " + sender + "->" + receiver;
    }
}
