/*
 * Runs an embedded Jetty server for a given handler: start binds a new Server to the address,
 * installs the handler and starts it, logging any failure instead of throwing. stop shuts down the
 * server start last created and does nothing if start never ran.
 */
package mdtc.api.http;

import java.net.InetSocketAddress;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;

public class JettyServer {
	private static final Logger logger = LogManager.getLogger(JettyServer.class);

	private Server server;

	public void start(InetSocketAddress addr, Handler handler) {
		try {
			server = new Server(addr);
			server.setHandler(handler);
			server.start();
			logger.info("Started Jetty server on " + addr);
		} catch (Exception ex) {
			logger.error("Exception on Starting Jetty server: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	public void stop() {
		if (server != null) {
			try {
				server.stop();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
