/*
 * Wraps the JDK HttpServer so one handler serves every path under the root context, with requests
 * run on a cached thread pool. start binds and launches the server, and stop halts it if it was
 * started. Start failures are logged, not thrown.
 */
package mdtc.api.nodes;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class HTTPServerNode {

    private static final Logger logger = LogManager.getLogger(HTTPServerNode.class);
    private HttpServer server;

    public void start(InetSocketAddress addr, HttpHandler handler) {
        try {
            // Backlog 0 lets the system choose the queue length.
            server = HttpServer.create(addr, 0);
            server.createContext("/", handler);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            logger.info("MDTC node is started on " + server.getAddress());
        } catch (Exception ex) {
            logger.error("Exception on MDTC node: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }
}
