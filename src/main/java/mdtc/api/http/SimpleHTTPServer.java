/*
 * Serves every request path with one supplied handler on the JDK's built-in HTTP server, using a
 * fixed pool of named threads sized from configuration.
 */
package mdtc.api.http;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import mdtc.impl.APIFactory;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@Deprecated
public class SimpleHTTPServer {
	private static final Logger logger = LogManager.getLogger(SimpleHTTPServer.class);
	
	private HttpServer server;

	public void start(InetSocketAddress addr, HttpHandler handler) {
		try {
			// A backlog of 0 lets the system choose its default; any failure while starting is
			// logged and not rethrown, so start returns normally either way.
			server = HttpServer.create(addr, 0);
			
			server.createContext("/", handler);
			server.setExecutor(
					Executors.newFixedThreadPool(APIFactory.getHTTPServerThreadPoolSize(), 
							new ThreadFactoryBuilder().setNameFormat("HTTPServer-thread-%d").build()));
			server.start();
			logger.info("Started HTTP server on " + server.getAddress());
		}
		catch (Throwable ex) {
			logger.error("Exception on Starting HTTP server: " + ex.getMessage());
			ex.printStackTrace();
		}
	}
	
	
	public void stop() {
		if (server != null) {
			// A delay of 0 stops at once without waiting for exchanges in progress.
			server.stop(0);
		}
	}
}
