/*
 * Reports the outcome of a request from sender to receiver under the TransactionResponse type,
 * keyed by the request id. Result, id and addressing are final. The items and result set are
 * optional extras attached through setters after construction.
 */
package mdtc.api.transaction.message;

import java.io.Serializable;

import mdtc.api.transaction.client.ResultSet;
import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.data.TItems;
import mdtc.api.transaction.data.TransactionResponse;

public class TransactionResponseMessage implements IMessage, Serializable {


    private final NodeID sender;
    private final NodeID receiver;
    private final TransactionResponse.Result result;
    private final String requestId;
    /**
     * Both stay null unless setITems or setTxnResultSet is called, so readers must handle null.
     */
    private TItems txnItems;
    private ResultSet txnResultSet;
    
    public TransactionResponseMessage(NodeID sender, NodeID receiver, TransactionResponse.Result result, String requestId){
        this.sender = sender;
        this.receiver = receiver;
        this.result = result;
        this.requestId = requestId;
    }

    public MessageType getMessageType() {
        return MessageType.TransactionResponse;
    }

    public NodeID getSenderID() {
        return this.sender;
    }

    public NodeID getReceiverID() {
        return this.receiver;
    }

    public TransactionResponse.Result getResult() {
        return this.result;
    }

    public String toString() {
        // Any result other than Succeed, including null, prints as "Aborted ", e.g.
        // "[TransactionResponse] {r1} Aborted a->b".
        return "[" + this.getMessageType() + "] {" + this.requestId + "} " + (this.result == TransactionResponse.Result.Succeed ? "Succeed " : "Aborted "  ) + this.sender + "->" + this.receiver;
    }

    /**
     * Returns the request id passed to the constructor, the same value toString shows in braces.
     */
    public String getID() {
        return this.requestId;
    }

	public ResultSet getTxnResultSet() {
		return this.txnResultSet;
	}

	public void setTxnResultSet(ResultSet txnResultSet) {
		this.txnResultSet = txnResultSet;
	}

	public void setITems(TItems txnItems) {
		this.txnItems = txnItems;
	}

	public TItems getItems() {
		return this.txnItems;
	}
}
