package mdtc.api.transaction.client;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import mdtc.api.transaction.ITxnResponseReceiver;
import mdtc.api.transaction.data.CQLRequest;
import mdtc.api.transaction.data.IsolationLevel;
import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.data.TransactionRequest;
import mdtc.api.transaction.message.CQLPrepareMessage;
import mdtc.api.transaction.message.CQLRequestMessage;
import mdtc.api.transaction.message.TransactionRequestMessage;
import mdtc.api.transaction.message.TransactionResponseMessage;
import mdtc.impl.APIFactory;
import mdtc.impl.server.Server;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Embeds a Server in the same JVM and sends it local requests as messages whose sender and
 * receiver are both the local node. Requests are handed off on a shared cached thread pool. Each
 * prepared transaction registers a latch under its id, and onTxnResponse fills receivedMessages
 * and counts that latch down. The caller blocks for at most the configured timeout and gets
 * ResultSet.ABORTED when no result arrives.
 */
public class EmbeddedTxnClientProxy implements ITxnClientProxy, ITxnResponseReceiver {
	private static final Logger logger = LogManager.getLogger(EmbeddedTxnClientProxy.class);
	/**
	 * Shared by all instances. A cached pool adds a thread whenever every existing one is busy, so
	 * concurrent requests do not queue.
	 */
	private static ExecutorService executorService = Executors.newCachedThreadPool(
			new ThreadFactoryBuilder().setNameFormat("EmbeddedTxnClient-thread-%d").build());

	/**
	 * Read from configuration and used in milliseconds by every wait below.
	 */
	private final int TXN_EXECUTION_TIMEOUT = APIFactory.getTxnTimeout();

	private final Server server;
	private final Map<String, ResultSet> receivedMessages;
	private final Map<String, String> preparedStatementMap;
	private final Map<String, CountDownLatch> countDonwlatches;
	private final NodeID receiver;
	private final int dcID;


	public EmbeddedTxnClientProxy() {
		receiver = APIFactory.getLocalNodeID();
		receivedMessages = Maps.newConcurrentMap();
		preparedStatementMap = Maps.newConcurrentMap();
		countDonwlatches = new ConcurrentSkipListMap<>();
		dcID = APIFactory.getDatacenterID();

		server =  new Server(this);
		server.start();
		try {
			// Gives the server three seconds to start. An interrupt is printed and construction
			// continues.
			Thread.sleep(3000L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public ResultSet executeStatement(String cql) {
		NodeID receiver = APIFactory.getLocalNodeID();
		CQLRequest request = new CQLRequest(cql, IsolationLevel.OneCopySerilizible,
				cql, "mdtc", "mdtc", TransactionRequest.Operation.Create);
		CQLRequestMessage message = new CQLRequestMessage(receiver, receiver, request);
		return doExecuteCQL(message);
	}

	@Override
	public void setPrepareStatement(String name, String statement) {
		// The first text per name wins. The prepare message is sent on a pool thread, so this
		// method returns before the server receives it.
		if(preparedStatementMap.putIfAbsent(name, statement) == null) {
			executorService.execute(new Runnable() {
				@Override
				public void run() {
					NodeID receiver = APIFactory.getLocalNodeID();
					CQLPrepareMessage message = new CQLPrepareMessage(receiver, receiver, statement);
					logger.debug("Send a prepare message for " + name);
					server.onReceived(message);
				}
			});
		}
	}

	@Override
	public ResultSet executeOnePreparedStatement(IsolationLevel isolationLevel, TxnStatement statement) {
		// The id joins datacenter, thread id and nanoTime. For example, datacenter 2, thread 17
		// and nanoTime 123456 give "2-17-123456". The thread and time parts keep ids distinct
		// across threads and across calls from one thread.
		String id = this.dcID + "-" + Thread.currentThread().getId() + "-" + System.nanoTime();

		TransactionRequest request = new TransactionRequest(isolationLevel,
				Lists.newArrayList(TxnClientUtils.buildItem(preparedStatementMap, statement, receiver)), id);
		TransactionRequestMessage message = new TransactionRequestMessage(receiver, receiver, request);
		return doExecutePerparedCQL(message);
	}

	@Override
	public ResultSet executeMultiPreparedStatements(IsolationLevel isolationLevel, List<TxnStatement> statements) {
		// Start time for the elapsed-milliseconds figure logged once the result is known.
		long start = System.currentTimeMillis();
		String id = this.dcID + "-" + Thread.currentThread().getId() + "-" + System.nanoTime();

		TransactionRequest request = new TransactionRequest(isolationLevel,
				Lists.newArrayList(TxnClientUtils.buildItems(preparedStatementMap, statements, receiver)), id);
		TransactionRequestMessage message = new TransactionRequestMessage(receiver, receiver, request);
		ResultSet r =  doExecutePerparedCQL(message);

		logger.info("Thread " + Thread.currentThread().getName() + " Txn {" + request.getID() + "} " + (r.isSucceed() ? "[Succeed]" : "[Aborted]") + " took " + (System.currentTimeMillis() - start) + " ms.");
		return r;
	}

	@Override
	public void printStatus() {}

	@Override
	public void close() {}

	@Override
	public void onTxnResponse(TransactionResponseMessage message) {
		String id = message.getID();
		// The result is stored before the latch is released, so the woken waiter finds it. Without
		// a latch, the result is still stored and only a warning is logged.
		receivedMessages.put(id, message.getTxnResultSet());
		CountDownLatch cdl = countDonwlatches.get(id);
		if(cdl == null){
			logger.warn("CountDownLatch for transaction " + id + " is not found!");
		} else {
			cdl.countDown();
		}
		logger.trace("{" + id + "} response [Received]");
	}

	private ResultSet doExecuteCQL(CQLRequestMessage message) {
		Future<ResultSet> future = executorService.submit(new Callable<ResultSet>() {
			@Override
			public ResultSet call() throws Exception {
				// The map is checked once, right after onReceived returns, with no waiting. A
				// result appears only if the server delivered the response during that call;
				// otherwise this returns ABORTED.
				String requestID = message.getID();
				server.onReceived(message);
				ResultSet result = receivedMessages.remove(requestID);
				if(result != null) {
					return result;
				}
				return ResultSet.ABORTED;
			}
		});
		try {
			return future.get(TXN_EXECUTION_TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			e.printStackTrace();
		}
		return ResultSet.ABORTED;
	}

	private ResultSet doExecutePerparedCQL(TransactionRequestMessage message) {
		String requestID = message.getRequest().getID();

		Future<ResultSet> future = executorService.submit(new Callable<ResultSet>() {
			@Override
			public ResultSet call() throws Exception {
				CountDownLatch cdl = new CountDownLatch(1);
				// Registering the latch before sending means a reply that arrives at once is not
				// missed.
				countDonwlatches.put(requestID, cdl);
				server.onReceived(message);

				// Waits 5 ms less than the future limit, so the task normally finishes first. With
				// a 1000 ms timeout it waits 995 ms. A configured timeout below 5 gives a negative
				// wait, and await then returns at once.
				cdl.await(TXN_EXECUTION_TIMEOUT - 5, TimeUnit.MILLISECONDS);
				countDonwlatches.remove(requestID);
				ResultSet result = receivedMessages.remove(requestID);
				if (result != null) {
					return result;
				}
				return ResultSet.ABORTED;
			}
		});
		try {
			return future.get(TXN_EXECUTION_TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (InterruptedException | ExecutionException
				| TimeoutException e) {
			// The log includes the server's current view. Counting down the latch releases the
			// pool thread if it is still waiting.
			logger.warn(server.getCurrentViewStr() + " Transaction {" + requestID + "} [TimeOut]!");
			CountDownLatch cdl = countDonwlatches.get(requestID);
			if(cdl != null){
				cdl.countDown();
			}
		}
		return ResultSet.ABORTED;
	}


}
