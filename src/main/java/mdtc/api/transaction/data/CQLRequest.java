/*
 * Serializable carrier for one CQL statement with its request ID, isolation level, target keyspace
 * and column family, and operation kind. All fields are final and set only by the constructor.
 */
package mdtc.api.transaction.data;

import java.io.Serializable;

public class CQLRequest implements Serializable {

	/**
	 * Request ID returned by getID; CQLRequestMessage.getID forwards to it.
	 */
	private final String id;
	private final IsolationLevel isolationLevel;
	private final String cql;
	private final String keyspace;
	private final String columFamily;
	private final TransactionRequest.Operation operation;
	
	public CQLRequest(String id, IsolationLevel isolationLevel, String cql, String keyspace, String columFamily, TransactionRequest.Operation operation) {
		this.id = id;
		this.isolationLevel = isolationLevel;
		this.cql = cql;
		this.keyspace = keyspace;
		this.columFamily = columFamily;
		this.operation = operation;
	}
	
	public TransactionRequest.Operation getOperation() {
		return operation;
	}

	public String getKeyspace() {
		return keyspace;
	}

	public String getColumFamily() {
		return columFamily;
	}
	
	public IsolationLevel getIsolationLevel() {
		return isolationLevel;
	}
	
	public String getCql() {
		return cql;
	}
	
	/**
	 * Shows only the isolation level and statement; ID, keyspace, column family and operation are
	 * left out.
	 */
	@Override
	public String toString() {
		return "Isolation: " + isolationLevel + " CQL: " + cql;
	}

	public String getID() {
		return id;
	}
}
