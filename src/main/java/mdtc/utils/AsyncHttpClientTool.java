/*
 * Sends protocol messages as JSON POST requests through a non-blocking Apache async client.
 * sendMessage queues a task on a cached thread pool, and that thread serializes the message and
 * submits the request. The client's own I/O threads then carry out the exchange. The single
 * instance is built and started on the first getInstance call.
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

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class AsyncHttpClientTool implements IHTTPClient {

	private static final Logger logger = LogManager.getLogger(AsyncHttpClientTool.class);
	private static AsyncHttpClientTool instance;

	private final CloseableHttpAsyncClient httpClient;
	private final ExecutorService executorService;

	private AsyncHttpClientTool() {

		// A request gives up after 3000 ms when connecting, or after 2000 ms with no data on the
		// socket.
		RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(2000).setConnectTimeout(3000).build();
		httpClient = HttpAsyncClients.custom()
				.setDefaultRequestConfig(requestConfig)
				.setMaxConnPerRoute(80)
				.setMaxConnTotal(200).build();
		// The async client must be started before execute is called, or it rejects requests.
		httpClient.start();
		executorService = Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("AsyncHttpClient-thread-%d").build());
	}

	public static AsyncHttpClientTool getInstance() {
		if (instance == null) {
			instance = new AsyncHttpClientTool();
		}
		return instance;
	}

	@Override
	public boolean initConnection(NodeID id) {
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
		executorService.execute(runnable);
	}

	protected void safeSend(IMessage imessage) {
		try {

			logger.trace("AsyncHTTPClient start sending message " + imessage);

			String url = "http://" + imessage.getReceiverID().ip + ":" + imessage.getReceiverID().port;
			String msg = GsonHelper.instance().toJson(imessage);

			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new StringEntity(msg));
			// With a null callback and the returned Future discarded, neither the response nor any
			// later failure is observed. This call returns as soon as the request is queued.
			httpClient.execute(httpPost, null);

		} catch (Throwable e) {
			logger.warn("Error - Could not send message " + imessage + ". Remote server is down? Exception: " + e);
			e.printStackTrace();
		}
	}

	@Override
	public void close() {

		if (httpClient != null) {
			try {
				// Closing shuts down the client's I/O reactor and its connections.
				httpClient.close();
			} catch (IOException e) {
				logger.error("Error on close HTTP client: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
}
