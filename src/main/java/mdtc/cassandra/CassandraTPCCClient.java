/*
 * Runs CQL against Cassandra through one driver session, opened at construction on the local
 * node's IP and the configured keyspace, either blocking for results or sending statements
 * asynchronously.
 */
package mdtc.cassandra;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;

import mdtc.api.transaction.client.ResultSet;
import mdtc.api.transaction.data.TItem;
import mdtc.impl.APIFactory;

public class CassandraTPCCClient implements ICassandraClient{

	private final Cluster cluster;
	private final Session session;
	
	public CassandraTPCCClient() {
		this.cluster = Cluster.builder().addContactPoint(APIFactory.getLocalNodeID().ip).build();
		this.session = cluster.connect(APIFactory.getKeySpace());
	}
	
	@Override
	public ResultSet execute(String cql) {
		return CassandraUtils.createResultSet(session.execute(cql));
	}
	

	@Override
	public ResultSet aysncExecute(String cql) {
		// The returned future is dropped, so SUCCEED comes back before the statement has run.
		session.executeAsync(cql);
		return ResultSet.SUCCEED;
	}
	
	@Override
	public void prepare(String cql) {
		session.prepare(cql);
	}

	@Override
	public TItem execute(TItem item) {
		// Each TItem's statement goes through the asynchronous path, so the copied item always
		// carries SUCCEED as its result.
		return new TItem.Builder(item)
				.setResult(aysncExecute(item.getStatement()))
				.build();
	}

	@Override
	public void close() {
		cluster.close();
	}
	

}
