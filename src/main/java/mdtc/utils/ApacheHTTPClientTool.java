/*
 * Sends protocol messages to remote nodes as JSON in HTTP POST requests through one shared pooled
 * client. sendMessage hands each message to a cached thread pool and returns at once. The pool
 * thread runs safeSend, which builds the URL from the receiver's ip and port, serializes the
 * message with GsonHelper and posts it. The single instance is created on the first getInstance
 * call.
 */
package mdtc.utils;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mdtc.api.http.IHTTPClient;
import mdtc.api.json.GsonHelper;
import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.message.IMessage;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ApacheHTTPClientTool implements IHTTPClient {

    private static final Logger logger = LogManager.getLogger(ApacheHTTPClientTool.class);
    private static ApacheHTTPClientTool instance;

    private final CloseableHttpClient httpClient;
    private final ExecutorService executorService;

    private ApacheHTTPClientTool() {
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();

        // Max connections per route: 50
        cm.setDefaultMaxPerRoute(50);
        // Max total connections: 400
        cm.setMaxTotal(400);

        httpClient = HttpClients.custom()
                .setConnectionReuseStrategy(new DefaultConnectionReuseStrategy())
                .setConnectionManager(cm)
                .build();
        executorService = Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("ApacheHttpClient-thread-%d").build());
    }


    public static ApacheHTTPClientTool getInstance(){
        if(instance == null){
            instance = new ApacheHTTPClientTool();
        }
        return instance;
    }

    @Override
    public boolean initConnection(NodeID id) {
        // No connection is opened here; the pooling manager opens connections per route when a
        // request is executed.
        return true;
    }

    @Override
    public void sendMessage(final IMessage imessage) {
        Runnable runnable = new Runnable() {
			@Override
			public void run() {
				safeSend(imessage);
			}
        };
        // A cached pool starts a new thread whenever none is idle. Many concurrent sends therefore
        // each block on their own thread instead of delaying the caller.
        executorService.execute(runnable);
    }

    protected void safeSend(IMessage imessage) {
        try {
            // The request goes to the root path of the receiver's host and port, and only the body
            // carries the message.
            String url = "http://"+imessage.getReceiverID().ip+":"+imessage.getReceiverID().port;
			String msg = GsonHelper.instance().toJson(imessage);
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new StringEntity(msg));
            CloseableHttpResponse response = httpClient.execute(httpPost);
            // The response body is not read; closing the response releases the connection the
            // request held.
            response.close();
		} catch (Throwable e) {
            logger.warn("Error - Could not send message "+ imessage +". Remote server is down? Exception: "+e);
            e.printStackTrace();
        }
    }

    @Override
    public void close() {
    	if (httpClient != null) {

			try {
				// Closes the client together with its pooling connection manager.
				httpClient.close();
			} catch (IOException e) {
				logger.error("Error on close HTTP client: "+e.getMessage());
				e.printStackTrace();
			}
		}
    }
}
