/*
 * Connects a node to the network through an embedded Netty server. The server is given this proxy
 * so it can call onReceived, while outgoing messages still go through the shared HTTP client.
 * start binds to the node's address and then registers the local node with the coordinator. commit
 * hands the items back unchanged and the CQL calls throw, which the Cassandra-backed subclass
 * overrides.
 */
package mdtc.impl.server;

import java.util.List;

import mdtc.api.http.NettyServer;
import mdtc.api.transaction.client.ResultSet;
import mdtc.api.transaction.data.TItem;
import mdtc.api.transaction.message.IMessage;
import mdtc.api.transaction.message.RegisterMessage;
import mdtc.api.transaction.roles.INode;
import mdtc.impl.APIFactory;
import mdtc.impl.proxy.INodeProxy;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class NettyServerProxy implements INodeProxy {
	private static final Logger logger = LogManager
			.getLogger(NettyServerProxy.class);

	protected final INode server;
	protected final NettyServer nettyServer;

	public NettyServerProxy(INode server) {
		this.server = server;
		// The Netty server is built here but binds only when start runs.
		this.nettyServer = new NettyServer(this);
	}

	public void start() {
		logger.info("Start Netty server");
		nettyServer.start(server.getAddress());
		send(new RegisterMessage(APIFactory.getLocalNodeID(), APIFactory
				.getCoordinatorID()));
	}

	public void stop() {
		nettyServer.stop();
	}

	public void send(IMessage message) {
		APIFactory.getHTTPClient().sendMessage(message);
	}

	public void onReceived(IMessage message) {
		server.onReceived(message);
	}

	public List<TItem> commit(List<TItem> items) {
		return items;
	}

	@Override
	public ResultSet executeCQL(String cql) {
		throw new RuntimeException("Not support");
	}

	@Override
	public void prepareCQL(String prepareSatement) {
		throw new RuntimeException("Not support");
	}


}
