package mdtc.utils;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mdtc.api.http.IHTTPClient;
import mdtc.api.json.GsonHelper;
import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.message.IMessage;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class OkHTTPClientTool implements IHTTPClient {

  private static final Logger logger = LogManager.getLogger(OkHTTPClientTool.class);
  private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
  private static OkHTTPClientTool instance;

  private final ExecutorService executorService;
  private final OkHttpClient httpClient = new OkHttpClient();
  private OkHTTPClientTool() {
    // A cached pool creates threads on demand and reuses idle ones, naming them
    // OkHttpClient-thread-0, OkHttpClient-thread-1 and so on.
    executorService = Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("OkHttpClient-thread-%d").build());
  }

  public static OkHTTPClientTool getInstance() {
    if (instance == null) {
      instance = new OkHTTPClientTool();
    }
    return instance;
  }

  @Override
  public void sendMessage(IMessage imessage) {
    syncSendWithThreadPool(imessage);
  }

  private void syncSendWithThreadPool(IMessage imessage) {
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        try {
          // The request goes to the root path of the receiver's ip and port, with the message
          // serialized by Gson as the body.
          String url = "http://" + imessage.getReceiverID().ip + ":" + imessage.getReceiverID().port;
          String msg = GsonHelper.instance().toJson(imessage);
          RequestBody body = RequestBody.create(JSON, msg);
          Request request = new Request.Builder().url(url).post(body).build();
          // The call blocks this pool thread until the response arrives; closing the response body
          // releases its connection.
          httpClient.newCall(request).execute().body().close();
        } catch (Throwable e) {
          logger.error("Exception on sending message: " + imessage);
        }
      }
    };
    // schedule the task
    executorService.execute(runnable);
  }

  private void asyncSendWithOKHttp(IMessage imessage) {
    logger.debug("Start sending message " + imessage);

    String url = "http://" + imessage.getReceiverID().ip + ":" + imessage.getReceiverID().port;

    String msg = GsonHelper.instance().toJson(imessage);
    RequestBody body = RequestBody.create(JSON, msg);
    Request request = new Request.Builder().url(url).post(body)
        .build();

    // enqueue returns immediately, so the "Done sending" log below is written before any response
    // or failure arrives.
    httpClient.newCall(request).enqueue(new Callback() {
      @Override
      public void onResponse(Response response) throws IOException {
        logger.debug("HTTP Response: " + response.code());
      }

      @Override
      public void onFailure(Request response, IOException exception) {
        exception.printStackTrace();
      }
    });

    logger.debug("Done sending message " + imessage);

  }

  @Override
  public void close() {

  }

  @Override
  public boolean initConnection(final NodeID id) {
    // Always true, because nothing is opened ahead of sending.
    return true;
  }

}
