/*
 * Declares the client calls for sending plain CQL, registering named prepared statements, and
 * running one or several prepared statements as a transaction at a given isolation level, each
 * returning a ResultSet.
 */
package mdtc.api.transaction.client;

import java.util.List;

import mdtc.api.transaction.data.IsolationLevel;

/**
 * Transaction client proxy which sends transaction / cql request to server.
 */
public interface ITxnClientProxy {

    public ResultSet executeStatement(String statement);

    public void setPrepareStatement(String name, String statement);

    public ResultSet executeOnePreparedStatement(IsolationLevel isolationLevel, TxnStatement statementi);

    public ResultSet executeMultiPreparedStatements(IsolationLevel isolationLevel, List<TxnStatement> statements);

    public void close();

    public void printStatus();
}
