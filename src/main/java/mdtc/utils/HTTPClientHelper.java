/*
 * Sends messages to other nodes as HTTP POSTs through one shared, lazily created client backed by
 * a connection pool. sendMessage serializes the message to JSON with GsonHelper and posts it to
 * the receiver's ip and port on a cached thread pool, returning at once. Delivery errors are only
 * printed, so callers learn nothing of failures. close shuts the pooled client.
 */
package mdtc.utils;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mdtc.api.json.GsonHelper;
import mdtc.api.transaction.message.IMessage;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class HTTPClientHelper {

    private static final Logger logger = LogManager.getLogger(HTTPClientHelper.class);
    private final CloseableHttpClient httpClient;
    private final ExecutorService executorService;
    private static HTTPClientHelper instance;

    private HTTPClientHelper() {
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
        // Allows up to 200 connections per route and 1000 overall.
        cm.setDefaultMaxPerRoute(200);
        cm.setMaxTotal(1000);
        httpClient = HttpClients.custom().setConnectionManager(cm).build();
        this.executorService = Executors.newCachedThreadPool();
    }

    public static HTTPClientHelper getInstance() {
        if (instance == null) {
            instance = new HTTPClientHelper();
        }
        return instance;
    }

    public void sendMessage(final IMessage imessage) {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    logger.debug("HTTPClient start sending message " + imessage);
                    String url = "http://" + imessage.getReceiverID().ip + ":" + imessage.getReceiverID().port;
                    final  String msg = GsonHelper.instance().toJson(imessage);
                    HttpPost httpPost = new HttpPost(url);
                    // A StringEntity built from a plain string uses the library's default text
                    // content type and charset.
                    httpPost.setEntity(new StringEntity(msg));
                    CloseableHttpResponse response = httpClient.execute(httpPost);
                    // Closing the response releases its connection; the body is never read.
                    response.close();
                    logger.debug("HTTPClient done send message " + imessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Each message runs on its own pool thread, so messages sent in sequence may arrive out of
        // order.
        this.executorService.execute(runnable);
    }

    public void close() {
        if (this.httpClient != null) {
            try {
                this.httpClient.close();
            } catch (IOException e) {
                logger.error("Error on close HTTP client: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
