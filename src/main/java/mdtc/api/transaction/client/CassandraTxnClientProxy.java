/*
 * Runs client statements directly against a Cassandra cluster through the DataStax driver, with no
 * transaction server in between. Statement texts registered by name are kept in a map and looked
 * up when a named statement runs. The isolation level passed to each method is not used here.
 */
package mdtc.api.transaction.client;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Host;
import com.datastax.driver.core.Metadata;
import com.datastax.driver.core.Session;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import mdtc.api.transaction.data.IsolationLevel;
import mdtc.cassandra.CassandraUtils;
import mdtc.impl.APIFactory;

public class CassandraTxnClientProxy implements ITxnClientProxy{
	private final Session session;
	private final Map<String, String> preparedStatementMap;
	private final Cluster cluster;

	/**
	 * Connects through the local node's IP and prints the cluster name and every known host. It
	 * then opens a session bound to the "tpcc" keyspace.
	 */
	public CassandraTxnClientProxy() {
		cluster = Cluster.builder().addContactPoint(APIFactory.getLocalNodeID().ip).build();
		Metadata metadata = cluster.getMetadata();
		System.out.printf("Connected to cluster: %s\n", 
				metadata.getClusterName());
		for ( Host host : metadata.getAllHosts() ) {
			System.out.printf("Datacenter: %s; Host: %s; Rack: %s\n",
					host.getDatacenter(), host.getAddress(), host.getRack());
		}
		session = cluster.connect("tpcc");  //TODO  Specify Keyspace

		preparedStatementMap = Maps.newConcurrentMap();
	}

	@Override
	public ResultSet executeStatement(String statetment) {
		return CassandraUtils.createResultSet(session.execute(statetment));
	}

	@Override
	public void setPrepareStatement(String name, String statement) {
		// putIfAbsent makes the first text registered under a name win. A later call with the same
		// name is ignored and is not prepared again.
		if(preparedStatementMap.putIfAbsent(name, statement) == null){
			prepare(statement);
		}	
	}

	/**
	 * The PreparedStatement returned by the driver is not kept. Execution below sends the raw
	 * statement text with its values.
	 */
	public void prepare(String statement) {
		session.prepare(statement);
	}

	@Override
	public ResultSet executeOnePreparedStatement(IsolationLevel isolationLevel, TxnStatement statement) {
		String statementStr = preparedStatementMap.get(statement.name);
		for(Object obj : statement.parameters) {
			statementStr = statementStr.replaceFirst("\\?", Matcher.quoteReplacement(String.valueOf(obj)));
		}
		
		// The driver binds statement.parameters to the stored text's placeholders in order.
		return CassandraUtils.createResultSet(session.execute(preparedStatementMap.get(statement.name), statement.parameters));
	}

	@Override
	public void close() {
		cluster.close();
	}

	@Override
	public ResultSet executeMultiPreparedStatements(IsolationLevel isolationLevel, List<TxnStatement> statements) {
		// Each statement runs as its own request in list order. Only the last result is returned,
		// and an empty list gives null.
		ResultSet resultSet = null;
		for(TxnStatement stmt : statements){
			resultSet = executeOnePreparedStatement(isolationLevel, stmt);
		}
		return resultSet;
	}

	@Override
	public void printStatus() {
		//doNothing
	}
}
