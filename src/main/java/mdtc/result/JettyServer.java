/*
 * Serves one local HTML file over HTTP on the loopback address, port 8521, beside a web
 * application mounted at /mdtc. start blocks in join until the server stops, and startup
 * exceptions are printed, not rethrown.
 */
package mdtc.result;

import java.io.File;
import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.webapp.WebAppContext;

public class JettyServer {

	public static void start(String path) {
		try {
			int port = 8521;
			System.out.println("Starting Jetty server on port " + port);
			Server server = new Server(new InetSocketAddress("127.0.0.1", port));
			
			WebAppContext webapp = new WebAppContext("webapp", "/mdtc");
	
			
			ResourceHandler resourceHandler = new ResourceHandler();
			// The absolute form makes getParent non-null even for a bare file name; that parent
			// directory becomes the document root and the file becomes the page served at "/".
			File page = new File(path).getAbsoluteFile();
			resourceHandler.setResourceBase(page.getParent());
			resourceHandler.setWelcomeFiles(new String[]{page.getName()});

			HandlerList handlers = new HandlerList();
			// HandlerList tries the resource handler first and passes on requests it leaves
			// unhandled to the web app.
			handlers.setHandlers(new Handler[] {resourceHandler, webapp});
			server.setHandler(handlers);

			server.start();
			server.join();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void main(String[] args) {
		// Falls back to a fixed path when no argument is given.
		String path = args.length > 0 ? args[0] : "/Users/example/Development/workspace/MDTC/googlecloud/result/mdtc_result.html";
		start(path);
	}
}
