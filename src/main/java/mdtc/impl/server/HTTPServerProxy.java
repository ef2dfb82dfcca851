/*
 * Connects a node to the network over HTTP. An embedded Jetty server receives JSON messages and
 * passes them to the node, while outgoing messages go through the shared HTTP client. start binds
 * Jetty to the node's address and then registers the local node with the coordinator. commit hands
 * the items back unchanged and the CQL calls throw; the store-backed subclasses override these.
 */
package mdtc.impl.server;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mdtc.api.http.JettyServer;
import mdtc.api.json.GsonHelper;
import mdtc.api.transaction.client.ResultSet;
import mdtc.api.transaction.data.TItem;
import mdtc.api.transaction.message.IMessage;
import mdtc.api.transaction.message.RegisterMessage;
import mdtc.api.transaction.roles.INode;
import mdtc.impl.APIFactory;
import mdtc.impl.proxy.INodeProxy;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class HTTPServerProxy implements INodeProxy {
	private static final Logger logger = LogManager
			.getLogger(HTTPServerProxy.class);

	protected final INode server;
	protected final JettyServer jettyServer;

	public HTTPServerProxy(INode server) {
		this.server = server;
		this.jettyServer = new JettyServer();
	}

	public void start() {
		jettyServer.start(server.getAddress(), new JettyHandler(this));
		// Registration is sent only after the listener is bound, so replies to it can be received.
		send(new RegisterMessage(APIFactory.getLocalNodeID(), APIFactory
				.getCoordinatorID()));
	}

	public void stop() {
		jettyServer.stop();
	}

	public void send(IMessage message) {
		APIFactory.getHTTPClient().sendMessage(message);
	}

	public void onReceived(IMessage message) {
		server.onReceived(message);
	}

	public List<TItem> commit(List<TItem> items) {
		// Returns the same list with nothing executed.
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

	public class JettyHandler extends AbstractHandler {
		private final HTTPServerProxy proxy;

		public JettyHandler(HTTPServerProxy proxy) {
			this.proxy = proxy;
		}

		/**
		 * Decodes the request body as one JSON message and delivers it on Jetty's thread, so
		 * onReceived finishes before the response is sent. Any failure is logged, with the message
		 * if it was decoded. The response is still 200 and marked handled, so the sender cannot
		 * tell success from failure.
		 */
		public void handle(String target, Request baseRequest,
				HttpServletRequest request, HttpServletResponse response)
				throws IOException, ServletException {
			InputStream inputStream = request.getInputStream();
			IMessage message = null;
			try {
				message = GsonHelper.instance().fromJson(inputStream);
				proxy.onReceived(message);
			} catch (Throwable ex) {
				logger.error("Exception on handling http message "
						+ (message == null ? "null message!" : message
								.toString()));
				ex.printStackTrace();
			} finally {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				response.setStatus(HttpServletResponse.SC_OK);
				baseRequest.setHandled(true);
			}
		}
	}

}
