/*
 * Runs the HTTP endpoint on the configured transaction-resolver address; unlike the parent's
 * start, it sends no RegisterMessage to the coordinator.
 */
package mdtc.impl.resolver;

import mdtc.api.transaction.roles.INode;
import mdtc.impl.APIFactory;
import mdtc.impl.server.HTTPServerProxy;

public class HTTPTxnResolverProxy extends HTTPServerProxy {

	public HTTPTxnResolverProxy(INode txnResolver) {
		super(txnResolver);
	}

	@Override
	public void start() {
		jettyServer.start(APIFactory.getTxnResolverID().getAddress(),
				new JettyHandler(this));
	}
}
