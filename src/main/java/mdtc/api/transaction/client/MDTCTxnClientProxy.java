/*
 * Sends CQL statements, prepare messages and transaction requests to the local node over an HTTP
 * client, and receives replies on its own Netty server bound at the client node's address. Each
 * blocking call submits a task to a shared pool. The task sends the message, then waits for
 * onReceived to store the reply in receivedMessages under the request ID. TransactionTask waits on
 * a latch that onReceived counts down, while CQLTask polls the map. Each blocking call is bounded
 * by TXN_EXECUTION_TIMEOUT and turns interruption, task failure or timeout into ResultSet.ABORTED.
 */
package mdtc.api.transaction.client;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import mdtc.api.http.NettyServer;
import mdtc.api.transaction.data.CQLRequest;
import mdtc.api.transaction.data.IsolationLevel;
import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.data.TransactionRequest;
import mdtc.api.transaction.message.CQLPrepareMessage;
import mdtc.api.transaction.message.CQLRequestMessage;
import mdtc.api.transaction.message.IMessage;
import mdtc.api.transaction.message.TransactionRequestMessage;
import mdtc.api.transaction.message.TransactionResponseMessage;
import mdtc.impl.APIFactory;
import mdtc.impl.proxy.AbstractNodeProxy;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class MDTCTxnClientProxy implements ITxnClientProxy {

    private static final Logger logger = LogManager.getLogger(MDTCTxnClientProxy.class);

    /** Thread pool that stores the client request */
    private static final int DEFAULT_POOL_SIZE = 10;

    /** Timeout in ms */
    private static final int TXN_EXECUTION_TIMEOUT = APIFactory.getTxnTimeout();
    /**
     * Poll interval for CQLTask, also subtracted from TransactionTask's latch wait so the task
     * finishes a little before the caller's own timeout.
     */
    private static final int TXN_WAIT_MS = 5;

    /** stores the client request. **/
    private static ScheduledExecutorService executorService = Executors
            .newScheduledThreadPool(DEFAULT_POOL_SIZE);

    /**
     * Store the prepared statement from client side.
     * Map<PrepareName, PrepareStatement>
     */
    private final Map<String, String> preparedStatementMap;

    /**
     * The http server that listens to the response messages
     */
    private final NettyServer httpServer;

    /**
     * Store the received messages <MessageID, Result set>
     */
    private final Map<String, ResultSet> receivedMessages;

    /**
     * Count down latch which identify the status of txn.
     * Map<TransactionID, CountDownLatch>
     */
    private final Map<String, CountDownLatch> countDonwlatches;

    /**
     * Source of the index given to each TransactionRequest; incrementAndGet yields "1", "2", ...
     * so concurrent callers get distinct values.
     */
    private AtomicInteger numCQLPrepare = new AtomicInteger();

    /**
     * The maps are created before the server starts, since onReceived can be called once it
     * listens; they are concurrent because pool threads and the server callback use them at the
     * same time.
     */
    public MDTCTxnClientProxy() {
        preparedStatementMap = Maps.newConcurrentMap();
        receivedMessages = Maps.newConcurrentMap();
        countDonwlatches = Maps.newConcurrentMap();

        // Adapter that forwards every message the server delivers to this instance's onReceived.
        AbstractNodeProxy nodeProxy = new AbstractNodeProxy() {
            @Override
            public void onReceived(IMessage message) {
                MDTCTxnClientProxy.this.onReceived(message);
            }
        };

        // Creates the http server on this node that receives the response messages, it
        // gives a callback function: onRecieved(IMessage message) to further process
        // of message.
        httpServer = new NettyServer(nodeProxy);

        // Stop the server at shutting down of the node
        Runtime.getRuntime().addShutdownHook(new Thread() {
            // Stops the server at JVM exit even if close was never called.
            public void run() {
                MDTCTxnClientProxy.this.httpServer.stop();
            }
        });
        // Start the server.
        httpServer.start(getClientNodeID().getAddress());

        // Initialize the http client connection to the local node
        APIFactory.getHTTPClient().initConnection(APIFactory.getLocalNodeID());
    }

    /**
     * This one ID is both the sender stamped on every outgoing message and the address the
     * response server binds.
     */
    public NodeID getClientNodeID() {
        return APIFactory.getTransactionClient();
    }

    /**
     * Dispatch the received message based on message type.
     * 
     * @param message
     */
    protected void onReceived(IMessage message) {
        // Only TransactionResponse is handled; any other type is logged as an error and dropped.
        switch (message.getMessageType()) {
            case TransactionResponse: {
                TransactionResponseMessage responseMsg = (TransactionResponseMessage) message;
                // The result is stored before the latch is counted down, so the woken
                // TransactionTask finds it; the response must carry the request's ID for either
                // lookup to match.
                receivedMessages.put(responseMsg.getID(), responseMsg.getTxnResultSet());

                CountDownLatch cdl = countDonwlatches.get(responseMsg.getID());
                // No latch means no TransactionTask is waiting on this ID, for example because it
                // already gave up; the result stays in the map.
                if (cdl == null) {
                    logger.debug("CountDownLatch for transaction " + responseMsg.getID() + " is not found!");
                } else {
                    cdl.countDown();
                }
                break;
            }
            default:
                logger.error("Unknown message " + message.getClass().getName() + " recieved by "
                        + MDTCTxnClientProxy.class.getName());
        }
    }

    @Override
    public ResultSet executeStatement(String cql) {
        NodeID receiver = APIFactory.getLocalNodeID();
        // The pool is static with 10 threads shared by all instances, so beyond 10 concurrent
        // calls tasks queue, and time spent queued counts against the caller's timeout.
        Future<ResultSet> future = executorService.submit(new CQLTask(cql, receiver));
        try {
            return future.get(TXN_EXECUTION_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            logger.error("Error on executing CQL " + cql, e);
            // cancel(true) interrupts the task and ends its poll loop; the caller gets ABORTED
            // whatever the cause.
            future.cancel(true);
            return ResultSet.ABORTED;
        }

    }

    @Override
    public void setPrepareStatement(String name, String statement) {
        // putIfAbsent means only the first registration of a name sends a prepare message; a later
        // call with the same name, even with different text, changes nothing. Sending is
        // asynchronous, so this returns before the message goes out.
        if (preparedStatementMap.putIfAbsent(name, statement) == null) {
            executorService.schedule(new PrepareTask(statement, APIFactory.getLocalNodeID()), 0,
                    TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public ResultSet executeOnePreparedStatement(IsolationLevel isolationLevel, TxnStatement statement) {
        NodeID receiver = APIFactory.getLocalNodeID();
        String index = String.valueOf(numCQLPrepare.incrementAndGet());

        // buildItem looks up statement.name in preparedStatementMap, so the name must have been
        // registered with setPrepareStatement first.
        TransactionRequest txnRequest = new TransactionRequest(isolationLevel,
                Lists.newArrayList(TxnClientUtils.buildItem(preparedStatementMap, statement, receiver)),
                index);

        Future<ResultSet> future = executorService.submit(new TransactionTask(txnRequest, receiver));
        try {
            return future.get(TXN_EXECUTION_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            logger.error("Error on executing Prepared statment " + statement + ": " + e);
            e.printStackTrace();
            future.cancel(true);
            return ResultSet.ABORTED;
        }
    }

    @Override
    public ResultSet executeMultiPreparedStatements(IsolationLevel isolationLevel, List<TxnStatement> statements) {
        NodeID receiver = APIFactory.getLocalNodeID();
        String index = String.valueOf(numCQLPrepare.incrementAndGet());
        // All statements go into one TransactionRequest with one index, so they travel to the
        // local node as a single transaction.
        TransactionRequest txnRequest = new TransactionRequest(isolationLevel,
                TxnClientUtils.buildItems(preparedStatementMap, statements, receiver), index);

        Future<ResultSet> future = executorService.submit(new TransactionTask(txnRequest, receiver));
        try {
            return future.get(TXN_EXECUTION_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            logger.error("Error on executing multi Prepared statments: " + e);
            e.printStackTrace();
            future.cancel(true);
            return ResultSet.ABORTED;
        }
    }

    @Override
    public void close() {
        // Only the response server is stopped; the static pool is shared by all instances and
        // keeps running.
        httpServer.stop();
    }

    @Override
    public void printStatus() {
    }

    public class CQLTask implements Callable<ResultSet> {

        final NodeID receiver;
        final String cql;

        public CQLTask(String cql, NodeID receiver) {
            this.cql = cql;
            this.receiver = receiver;
        }

        @Override
        public ResultSet call() throws Exception {
            // The request uses a fixed isolation level and the Create operation whatever the
            // statement text; its ID is the key the reply is looked up by.
            CQLRequest request = new CQLRequest(cql,
                    IsolationLevel.OneCopySerilizible,
                    cql,
                    "mdtc",
                    "mdtc",
                    TransactionRequest.Operation.Create);

            CQLRequestMessage msg = new CQLRequestMessage(getClientNodeID(), receiver, request);
            logger.debug("Scheduled a cql: " + msg.toString());

            // Send the message!
            APIFactory.getHTTPClient().sendMessage(msg);

            // Checks receivedMessages every TXN_WAIT_MS; with a 1000 ms timeout it would look
            // about 200 times. remove takes the result out, so it is returned only once.
            long waitEnd = System.currentTimeMillis() + TXN_EXECUTION_TIMEOUT;
            while (System.currentTimeMillis() < waitEnd) {
                ResultSet result = receivedMessages.remove(request.getID());
                if (result != null) {
                    logger.debug("Received result of transaction: " + request.getID());
                    return result;
                }
                Thread.sleep(TXN_WAIT_MS);
            }
            return ResultSet.ABORTED;
        }
    }

    public class TransactionTask implements Callable<ResultSet> {

        final TransactionRequest request;
        final NodeID receiver;

        public TransactionTask(TransactionRequest txnRequest, NodeID receiver) {
            this.request = txnRequest;
            this.receiver = receiver;
        }

        @Override
        public ResultSet call() throws Exception {
            TransactionRequestMessage msg = new TransactionRequestMessage(getClientNodeID(), receiver, request);
            logger.debug("Scheduled a new transaction: " + msg.toString());

            // Register the countdownlantch
            CountDownLatch cdl = new CountDownLatch(1);
            // The latch is registered before the message is sent, so a reply that arrives
            // immediately still finds it in onReceived.
            countDonwlatches.put(request.getID(), cdl);

            // Send the message!
            APIFactory.getHTTPClient().sendMessage(msg);

            // Wait for txn to be committed.
            cdl.await(TXN_EXECUTION_TIMEOUT - TXN_WAIT_MS, TimeUnit.MILLISECONDS);
            // The await above ends on countDown or after TXN_EXECUTION_TIMEOUT minus TXN_WAIT_MS;
            // its outcome is ignored and the map is checked either way. Removing the latch means
            // later replies for this ID count nothing down.
            countDonwlatches.remove(request.getID());

            // Null here means no reply arrived within the wait.
            ResultSet result = receivedMessages.remove(request.getID());
            if (result != null) {
                return result;
            }
            logger.warn("Transaction {" + request.getID() + "} timeout");
            return ResultSet.ABORTED;
        }
    }

    /**
     * Send the prepare message to server.
     */
    public class PrepareTask implements Runnable {

        final NodeID receiver;
        final String prepareStatement;

        public PrepareTask(String prepareStatement, NodeID receiver) {
            this.prepareStatement = prepareStatement;
            this.receiver = receiver;
        }

        @Override
        public void run() {
            // Nothing waits for a reply to this message, so the caller cannot tell whether the
            // prepare reached the node.
            CQLPrepareMessage msg = new CQLPrepareMessage(getClientNodeID(), receiver, prepareStatement);
            logger.debug("Send a prepare message: " + msg.toString());

            APIFactory.getHTTPClient().sendMessage(msg);
        }
    }
}
