/*
 * Describes one access a transaction makes: keyspace, column family and key, operation, statement
 * text, and the server it belongs to. Operation and key holder are fixed in the constructor. The
 * nested Builder fills in key, statement and node afterward, either on a fresh item or on an
 * existing item it wraps.
 */
package mdtc.api.transaction.data;

import java.io.Serializable;

import mdtc.api.transaction.client.ResultSet;

public class TItem implements Serializable {

	public final TKey txnKey;
	public final TransactionRequest.Operation operation;
	private NodeID nodeID;
	private String statement;
	@SuppressWarnings("unused")
	private int exeuctedView = -1;
	public int occTimestamp = 0;
	
	public TItem(String keyspace, String columnFamily, TransactionRequest.Operation operation) {
		// Each item gets its own TKey, so setting one item's key never alters another's.
		this.txnKey = new TKey(keyspace, columnFamily);
		this.operation = operation;
	}

	public NodeID getNodeID() {
		return nodeID;
	}

	public String getKey() {
		return txnKey.getKey();
	}
	
	public TKey getTxnKey() {
		return txnKey;
	}

	public String getStatement() {
		return statement;
	}

	/**
	 * Returns ResultSet.SUCCEED no matter what the item holds.
	 */
	public Object getResult() {
		return ResultSet.SUCCEED;
	}

	private void setKey(String key) {
		txnKey.setKey(key);
	}

	public static class Builder {

		private final TItem titme;

		public Builder(String keyspace, String columnFamily, TransactionRequest.Operation operation) {
			this.titme = new TItem(keyspace, columnFamily, operation);
		}

		/**
		 * Wraps the given instance, so the setters below change that item in place and build
		 * returns the same object.
		 */
		public Builder(TItem titme) {
			this.titme = titme;
		}

		public Builder setKey(String key) {
			titme.setKey(key);
			return this;
		}

		public Builder setStatement(String statement) {
			titme.statement = statement;
			return this;
		}

		public Builder setNode(NodeID nodeID) {
			titme.nodeID = nodeID;
			return this;
		}

		public Builder setResult(ResultSet result) {
			return this;
		}

		public TItem build() {
			return titme;
		}
	}

	@Override
	public String toString() {
		// Prints an empty server part when no node is set; the operation must be non-null or this
		// throws.
		return "Server: " + (nodeID != null ? nodeID : "") + " - OP:" + this.operation.toString() + " - Keyspace:" + this.txnKey.keyspace
				+ " - CF:" + this.txnKey.columnFamily + " - Statement:" + this.statement;
	}

	public void setExecutedView(int viewID) {
		
	}
}
