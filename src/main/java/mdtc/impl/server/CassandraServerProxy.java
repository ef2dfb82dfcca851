/*
 * Adds a Cassandra client to the HTTP transport so a server can commit items and run CQL.
 * Messaging and lifecycle delegate to the parent, and stop closes the client before stopping
 * Jetty.
 */
package mdtc.impl.server;

import com.datastax.driver.core.exceptions.DriverException;
import com.google.common.collect.Lists;

import java.util.List;

import mdtc.api.transaction.client.ResultSet;
import mdtc.api.transaction.data.TItem;
import mdtc.api.transaction.message.IMessage;
import mdtc.api.transaction.roles.INode;
import mdtc.cassandra.ICassandraClient;
import mdtc.impl.APIFactory;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class CassandraServerProxy extends HTTPServerProxy {
	private static final Logger logger = LogManager
			.getLogger(CassandraServerProxy.class);

	private final ICassandraClient cassandraClient;

	public CassandraServerProxy(INode server) {
		super(server);
		cassandraClient = APIFactory.getCassandraClient();
	}

	@Override
	public void start() {
		super.start();
	}

	@Override
	public void stop() {
		cassandraClient.close();
		super.stop();
	}

	@Override
	public void send(IMessage message) {
		super.send(message);
	}

	@Override
	public void onReceived(IMessage message) {
		super.onReceived(message);
	}

	@Override
	public List<TItem> commit(List<TItem> items) {
		// Items run in list order; one that throws DriverException is logged and left out while
		// later items still run, so the result can be shorter than the input. Other exceptions
		// propagate to the caller.
		List<TItem> executedResults = Lists.newArrayList();
		for (TItem item : items) {
			try {
				executedResults.add(cassandraClient.execute(item));
			} catch (DriverException ex) {
				logger.error("Error on commit " + item);
				ex.printStackTrace();
			}
		}
		return executedResults;
	}

	@Override
	public ResultSet executeCQL(String cql) {
		// Overrides the parent's throwing version so the CQL reaches the store.
		return cassandraClient.execute(cql);
	}

	@Override
	public void prepareCQL(String cql) {
		cassandraClient.prepare(cql);
	}

}
