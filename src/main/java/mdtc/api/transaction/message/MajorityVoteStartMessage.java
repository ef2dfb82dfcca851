/*
 * Carries a transaction from one node to another under the MajorityVoteStart type. Sender,
 * receiver and transaction each have a getter and a setter, so any of them can be replaced after
 * construction, and toString renders the message as one log line.
 */
package mdtc.api.transaction.message;

import java.io.Serializable;

import mdtc.api.transaction.data.NodeID;
import mdtc.impl.transaction.Transaction;

public class MajorityVoteStartMessage implements IMessage, Serializable {

    private NodeID senderID;
    private NodeID receiverID;
    private Transaction transaction;
    
    public MajorityVoteStartMessage(NodeID sender, NodeID receiver, Transaction transaction) {
        this.senderID = sender;
        this.receiverID = receiver;
        this.transaction = transaction;
    }

    @Override
    public MessageType getMessageType() {
        return MessageType.MajorityVoteStart;
    }

    @Override
    public NodeID getSenderID() {
        return this.senderID;
    }

    @Override
    public NodeID getReceiverID() {
        return this.receiverID;
    }

    public void setSenderID(NodeID senderID) {
        this.senderID = senderID;
    }

    public void setReceiverID(NodeID receiverID) {
        this.receiverID = receiverID;
    }

    public Transaction getTransaction(){
        return this.transaction;
    }

    public void setTransaction(Transaction transaction){
        this.transaction = transaction;
    }

    @Override
    public String toString() {
        // Prints the type's id, the transaction ID and the route, e.g. "[MajorityVoteStart] {id}
        // a->b". The transaction is dereferenced, so it must be non-null when this is called.
        return "[" + getMessageType() + "] {" + this.transaction.getID() + "} " + this.senderID + "->" + this.receiverID;
    }
}
