/*
 * Declares a Cassandra client that runs CQL blocking, asynchronously or per TItem, prepares
 * statements, and closes.
 */
package mdtc.cassandra;

import mdtc.api.transaction.client.ResultSet;
import mdtc.api.transaction.data.TItem;

public interface ICassandraClient {
	
	TItem execute(TItem command);
	
	ResultSet execute(String statement);
	
	ResultSet aysncExecute(String statement);

	void prepare(String statement);
	
	void close();
}
