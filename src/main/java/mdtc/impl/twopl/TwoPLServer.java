/*
 * Drives two-phase locking from the server side. It builds a Transaction from a client request and
 * asks the coordinator for its locks. When the locks are granted, it fans execution out to every
 * participating server. Each participant commits its own items through the proxy and reports back.
 * The home server counts those reports per TID, answers the client, then asks the coordinator to
 * release the locks. The server also commits replica copies sent by the coordinator, and runs
 * plain CQL prepare and query requests outside of locking.
 */
package mdtc.impl.twopl;

import com.google.common.collect.Maps;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import mdtc.api.transaction.ITxnResponseReceiver;
import mdtc.api.transaction.client.ResultSet;
import mdtc.api.transaction.data.IsolationLevel;
import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.data.TID;
import mdtc.api.transaction.data.TItem;
import mdtc.api.transaction.data.TItems;
import mdtc.api.transaction.data.TransactionResponse;
import mdtc.api.transaction.message.CQLPrepareMessage;
import mdtc.api.transaction.message.CQLRequestMessage;
import mdtc.api.transaction.message.IMessage;
import mdtc.api.transaction.message.TranEndPointMessage;
import mdtc.api.transaction.message.TransactionRequestMessage;
import mdtc.api.transaction.message.TransactionResponseMessage;
import mdtc.api.transaction.roles.INode;
import mdtc.impl.APIFactory;
import mdtc.impl.proxy.INodeProxy;
import mdtc.impl.server.ServerUtils;
import mdtc.impl.transaction.Transaction;
import mdtc.impl.view.ViewManager;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class TwoPLServer implements INode {
  private static final Logger logger = LogManager.getLogger(TwoPLServer.class);
  
  private final NodeID id;
  /**
   * When null, transaction responses go to the client over the proxy. Otherwise they are handed to
   * this receiver directly.
   */
  private final ITxnResponseReceiver txnResponseReceiver;
  /**
   * Created during field initialisation with this passed in, before the constructor body has set
   * id.
   */
  private final INodeProxy proxy = APIFactory.getServerProxy(this);
  /**
   * Executed reports received per TID. It is filled only on the home server of a transaction.
   */
  private final Map<TID, AtomicInteger> numServerExecuted;
  /**
   * Transactions this server is home for, from the lock grant until the response is sent.
   */
  private final Map<TID, Transaction> transactions;
  
  public TwoPLServer(ITxnResponseReceiver txnResponseReceiver) {
    this.id = APIFactory.getLocalNodeID();
    this.txnResponseReceiver = txnResponseReceiver;
    this.numServerExecuted = Maps.newConcurrentMap();
    this.transactions = Maps.newConcurrentMap();
  }

  @Override
  public void start() {
    logger.info("Staring " + this.getClass().getSimpleName() + "...");
    ViewManager.instance().start();
    this.proxy.start();
  }

  /**
   * Not synchronized itself. Only onExecuted, which updates the shared counters, takes the lock.
   */
  @Override
  public void onReceived(IMessage message) {
    logger.debug("Received " + message);
    switch(message.getMessageType()) {
      case TransactionRequest:
        onTransactionRequest((TransactionRequestMessage) message);
        break;
      case TranEndPoint:
        onReceivedEndPoints((TranEndPointMessage) message);
        break;
      case CQLPrepare:
        onCQLPrepare((CQLPrepareMessage) message);
        break;
      case CQLRequest:
        onCQLRequest((CQLRequestMessage) message);
        break;
      case LocksAcquired:
        onLocksAcquired((LocksAcquiredMessage) message);
        break;
      case TwoPLExecute:
        onExecute((TwoPLExecuteMessage) message);
        break;
      case TwoPLExecuted:
        onExecuted((TwoPLExecutedMessage) message);
        break;
      case TwoPLSync:
        onSync((TwoPLSyncMessage) message);
        break;
      default:
        break;
    }
    logger.trace("Server processed message " + message);
  }

  /**
   * Stores the transaction before the loop so that onExecuted, called inline for this server's own
   * share, can find it. Other participants get an Execute message and answer with Executed.
   */
  private void onLocksAcquired(LocksAcquiredMessage message) {
    Transaction transaction = message.getTransaction();
    this.transactions.put(transaction.getID(), transaction);
    for (NodeID server : transaction.getServers()) {
      if (this.getID().equals(server)) {
        List<TItem> committedItems = transaction.getTransactionItems(server);
        proxy.commit(committedItems);
        // Writes the committed list back under this server's ID, because onExecuted looks items up
        // by the report's sender ID.
        transaction.getTransactionItems().getAllItems().put(this.getID(), committedItems);
        transaction.onCommitted(this.getID());
        this.onExecuted(new TwoPLExecutedMessage(this.getID(), this.getID(), transaction));
      } else {
        this.send(new TwoPLExecuteMessage(this.getID(), server, transaction));
      }
    }
  }
  
  /**
   * Participant side: commits only the items routed to this server, records them, and reports to
   * the home server that sent the request.
   */
  private void onExecute(TwoPLExecuteMessage message) {
    Transaction transaction = message.getTransaction();
    List<TItem> committedItems = transaction.getTransactionItems(this.getID());
    proxy.commit(committedItems);
    transaction.getTransactionItems().getAllItems().put(this.getID(), committedItems);
    transaction.onCommitted(this.getID());
    this.send(new TwoPLExecutedMessage(this.getID(), message.getSenderID(), transaction));
  }

  /**
   * Merges each participant's committed items into the home server's copy and counts the report.
   * The first report creates the counter at 1. For example, with 3 servers the transaction
   * completes on the third report, whether it came from the network or from the inline local call.
   */
  private synchronized void onExecuted(TwoPLExecutedMessage message) {
    Transaction localTxn = transactions.get(message.getTransaction().getID());
    Map<NodeID, List<TItem>> allItems = message.getTransaction().getTransactionItems().getAllItems();
    localTxn.updateItems(message.getSenderID(), allItems.get(message.getSenderID()));
    
    AtomicInteger num = numServerExecuted.get(localTxn.getID());
    if(num == null) {
      num = new AtomicInteger(1);
    } else {
      num.incrementAndGet();
    }
    numServerExecuted.put(localTxn.getID(), num);
    logger.debug("Transaction [" + localTxn.getRequsetID() + "] " + num.intValue() + 
        " of " + localTxn.getServers().size() + " servers executed.");

    // Completion is decided by the number of distinct servers listed in the transaction, not by
    // which servers replied.
    if(num.intValue() == localTxn.getServers().size()) {
      logger.debug("Transaction [" + localTxn.getRequsetID() + "] is [Returned]");
      TransactionResponseMessage responseMsg = new TransactionResponseMessage(this.getID(), 
          localTxn.getClient(), TransactionResponse.Result.Succeed, localTxn.getRequsetID());
      responseMsg.setITems(localTxn.getTransactionItems());
      responseMsg.setTxnResultSet(localTxn.getResult());
      if (this.txnResponseReceiver == null) {
        this.send(responseMsg);
      } else {
        this.txnResponseReceiver.onTxnResponse(responseMsg);
      }
      // The release is sent only after the client has its response, so the keys stay locked
      // through the reply.
      this.send(new ReleaseLocksMessage(this.getID(), APIFactory.getCoordinatorID(), localTxn));
      // Dropping both entries leaves no per-transaction state on this server once the locks are
      // being released.
      transactions.remove(localTxn.getID());
      numServerExecuted.remove(localTxn.getID());
    }
  }

  /**
   * Replica side of the coordinator's sync. It commits the items routed to this server in the
   * converted transaction and confirms to the coordinator, which sent the sync.
   */
  private void onSync(TwoPLSyncMessage message) {
    Transaction transaction = message.getTransaction();
    List<TItem> committedItems = transaction.getTransactionItems(this.getID());
    proxy.commit(committedItems);
    transaction.getTransactionItems().getAllItems().put(this.getID(), committedItems);
    transaction.onCommitted(this.getID());
    this.send(new TwoPLSyncedMessage(this.getID(), message.getSenderID(), transaction));
  }

  @Override
  public void stop() {
    logger.info("Stopping " + this.getClass().getSimpleName() + "...");
    ViewManager.instance().stop();
    this.proxy.stop();  
  }
  

  @Override
  public NodeID getID() {
    return id;
  }
  
  @Override
  public void send(IMessage message) {
    this.proxy.send(message);
  }

  @Override
  public InetSocketAddress getAddress() {
    return id.getAddress();
  }
  
  /**
   * When buildTransactionItems returns null, the request is dropped here with no reply.
   */
  public void onTransactionRequest(TransactionRequestMessage requestMsg) {
    TItems items = APIFactory.getTransactionProxy(this.getID()).buildTransactionItems(requestMsg, this);
    if (items != null) {
      executeTransaction(requestMsg.getRequest().getID(), items, requestMsg.getRequest().getIsolationLevel(), 
          requestMsg.getSenderID());
    }
  }
  
  /**
   * Request that arrives already split by endpoint. ServerUtils turns it into items for this
   * server to coordinate.
   */
  private void onReceivedEndPoints(TranEndPointMessage message) {
    executeTransaction(message.getRequestID(), 
        ServerUtils.createTxnItems(this.id, message),
        message.isolationLevel, message.txnClient);
  }
  
  private void executeTransaction(String requestID, TItems items, IsolationLevel isolationLevel, 
      NodeID txnClientID) {
    // The TID combines the request ID with this node's data-centre ID; the third field is passed
    // as -1.
    Transaction transaction = new Transaction(
        new TID(requestID, APIFactory.getDatacenterID(), -1), 
        items, isolationLevel, txnClientID);
    // Nothing else happens for this transaction until the coordinator answers with LocksAcquired.
    this.send(new AcquireLocksMessage(this.getID(), APIFactory.getCoordinatorID(), transaction));
  }

  private void onCQLPrepare(CQLPrepareMessage message) {
    proxy.prepareCQL(message.getPrepareSatement());
  }

  /**
   * Runs the CQL directly through the proxy without taking any locks, and answers with the result
   * rows.
   */
  private void onCQLRequest(CQLRequestMessage message) {
    String cql = message.getRequest().getCql();
    ResultSet resultSet = proxy.executeCQL(cql);
    logger.debug("CQL execution result returned " + resultSet.allRows().size() + " rows.");
    TransactionResponseMessage responseMsg = new TransactionResponseMessage(this.getID(), 
        message.getSenderID(), TransactionResponse.Result.Succeed, message.getID());
    responseMsg.setTxnResultSet(resultSet);
    // The local receiver is used only when the request came from this very node. Replies to any
    // other sender go over the network.
    if (txnResponseReceiver == null || !getID().equals(message.getSenderID())) {
      send(responseMsg);
    } else {
      txnResponseReceiver.onTxnResponse(responseMsg);
    }
  }


}
