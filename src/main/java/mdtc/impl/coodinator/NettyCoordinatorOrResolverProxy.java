/*
 * Logs the wrapped node's class name, then starts the inherited Netty server at that node's
 * address; everything else comes from NettyServerProxy.
 */
package mdtc.impl.coodinator;

import mdtc.api.transaction.roles.INode;
import mdtc.impl.server.NettyServerProxy;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class NettyCoordinatorOrResolverProxy extends NettyServerProxy {
    private static final Logger logger = LogManager.getLogger(NettyCoordinatorOrResolverProxy.class);

    public NettyCoordinatorOrResolverProxy(INode node) {
        super(node);
    }

    @Override
    public void start() {
        logger.info("Start Netty server for " + server.getClass().getSimpleName());
        this.nettyServer.start(server.getAddress());
    }
}
