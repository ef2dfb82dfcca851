/*
 * Immutable envelope under the TxnFromRemote type that carries one transaction from sender to
 * receiver and exposes it through getTransaction.
 */
package mdtc.api.transaction.message;

import java.io.Serializable;

import mdtc.api.transaction.data.NodeID;
import mdtc.impl.transaction.Transaction;

public class TxnFromRemoteMessage implements IMessage, Serializable {

	private final NodeID sender;
	private final NodeID receiver;
	private final Transaction txn;
	
	public TxnFromRemoteMessage(NodeID sender, NodeID receiver, Transaction txn) {
		this.sender = sender;
		this.receiver = receiver;
		this.txn = txn;
	}
	
	@Override
	public MessageType getMessageType() {
		return MessageType.TxnFromRemote;
	}

	@Override
	public NodeID getSenderID() {
		return this.sender;
	}

	@Override
	public NodeID getReceiverID() {
		return this.receiver;
	}
	
    public Transaction getTransaction(){
    	return this.txn;
    }
    
    /**
     * Shows the id "TransactionFromRemoteDC" in brackets along with the transaction's ID, so txn
     * must be non-null.
     */
    public String toString() {
        return "[" + this.getMessageType() + "] {" + this.txn.getID() + "} " + this.sender + "->" + this.receiver;
    }

}
