/*
 * Sends messages to remote nodes through one NettyClient per receiver, kept in a synchronized map
 * keyed by NodeID. sendMessage looks up the receiver's client and, on a miss, has createConnection
 * start and store one under the map's lock before looking again. initConnection does the same
 * ahead of time for one node, and close stops every stored client.
 */
package mdtc.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import mdtc.api.http.IHTTPClient;
import mdtc.api.http.NettyClient;
import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.message.IMessage;

import org.apache.log4j.Logger;

public class NettyClientTool implements IHTTPClient {
  private static final Logger logger = Logger.getLogger(NettyClientTool.class);

  private static IHTTPClient instance;
  /**
   * Single map calls are synchronized by the wrapper, but the check-then-put sequences below also
   * lock on the map itself so they run as one step.
   */
  private final Map<NodeID, NettyClient> clientMaps = Collections.synchronizedMap(new HashMap<>());

  @Override
  public void sendMessage(IMessage message) {
    NodeID receiver = message.getReceiverID();
    if (receiver == null) throw new RuntimeException("Null receiver in message " + message);


    NettyClient nettyClient = clientMaps.get(receiver);
    // The first lookup is unlocked, and createConnection checks again under the lock, so two
    // threads that miss at once start only one client.
    if (nettyClient == null) {
      createConnection(message);

      // try again
      nettyClient = clientMaps.get(receiver);

    }

    // If starting the client failed, the second lookup is still null and the message is not sent.
    if (nettyClient != null ) {
      nettyClient.send(message);
    }

  }

  private void createConnection(IMessage message) {
    synchronized (clientMaps) {
      try {
        if (clientMaps.get(message.getReceiverID()) == null) {
          logger.info("Creating connection to " + message.getReceiverID() + " for " + message.getMessageType() + " from thread " + Thread.currentThread().getName());
          NettyClient nettyClient = new NettyClient(message.getReceiverID());
          nettyClient.start();
          // The client is stored only after start returns, so a start that throws leaves no entry
          // and the next send tries again.
          clientMaps.put(message.getReceiverID(), nettyClient);
        }
      } catch (Exception e) {
        logger.error("Exception on connect to " + message.getReceiverID() + " for " + message.getMessageType(), e);
        try {
          // The 100 ms pause runs while the map lock is held, so other threads creating
          // connections wait behind it.
          Thread.sleep(100);
        } catch (InterruptedException e1) {
        }
      }
    }

  }


  /**
   * Creates the instance on the first call and returns that same instance afterwards.
   */
  public static IHTTPClient getInstance() {
    if (instance == null) {
      instance = new NettyClientTool();
    }
    return instance;
  }

  @Override
  public void close() {
    for (NettyClient client: clientMaps.values()) {
      client.stop();
    }
  }

  @Override
  public boolean initConnection(final NodeID id) {
    try {
      synchronized (clientMaps) {
        if (clientMaps.get(id) == null) {
          NettyClient nettyClient = new NettyClient(id);
          nettyClient.start();
          clientMaps.put(id, nettyClient);
          // The 50 ms pause after start also happens inside the lock.
          Thread.sleep(50);
          logger.info("Initialized Netty connection to " + id);
        }
      }
      // Also returns true when a client for this node already existed.
      return true;
    } catch (Exception e) {
      logger.debug("Remote node is not up " + id, e);
      return false;
    }
  }
}
