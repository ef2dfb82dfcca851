/*
 * Drives an in-process transaction server in the same JVM, choosing an OCC or a two-phase-locking
 * server from the configured evaluation type. Each request is addressed from and to the local node
 * and is handed to the server on a pool thread. The pool thread then waits for the reply. Replies
 * come back through onTxnResponse, which stores the result under the request id and releases the
 * latch that the waiting task registered. A reply that does not arrive in time gives
 * ResultSet.ABORTED to the caller.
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

import mdtc.api.transaction.ITxnResponseReceiver;
import mdtc.api.transaction.data.CQLRequest;
import mdtc.api.transaction.data.IsolationLevel;
import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.data.TransactionRequest;
import mdtc.api.transaction.message.CQLPrepareMessage;
import mdtc.api.transaction.message.CQLRequestMessage;
import mdtc.api.transaction.message.TransactionRequestMessage;
import mdtc.api.transaction.message.TransactionResponseMessage;
import mdtc.api.transaction.roles.INode;
import mdtc.conf.TranConfReader;
import mdtc.impl.APIFactory;
import mdtc.impl.occ.OCCServer;
import mdtc.impl.twopl.TwoPLServer;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class EmbeddedTwoPLTxnClientProxy implements ITxnClientProxy, ITxnResponseReceiver {
	private static final Logger logger = LogManager.getLogger(EmbeddedTwoPLTxnClientProxy.class);
	private static final int DEFAULT_POOL_SIZE = 20;
	/**
	 * Milliseconds. It serves both as the polling deadline in doExecuteCQL and as the limit for
	 * every future.get.
	 */
	private static final int TXN_EXECUTION_TIMEOUT = 10000;
	/**
	 * Milliseconds slept between polls of receivedMessages.
	 */
	private static final int TXN_WAIT = 2;
	/**
	 * Static, so every proxy instance shares these 20 threads.
	 */
	private static ScheduledExecutorService executorService = Executors.newScheduledThreadPool(DEFAULT_POOL_SIZE);

	private final INode server;
	private final Map<String, ResultSet> receivedMessages;
	private final Map<String, String> preparedStatementMap;
	private final Map<String, CountDownLatch> countDonwlatches;
	/**
	 * Source of request ids. Each proxy instance starts again at 1.
	 */
	private AtomicInteger numCQLPrepare = new AtomicInteger();

	public EmbeddedTwoPLTxnClientProxy() {
		receivedMessages = Maps.newConcurrentMap();
		preparedStatementMap = Maps.newConcurrentMap();
		countDonwlatches = Maps.newConcurrentMap();
		server = APIFactory.getEvaluationType() == TranConfReader.EvaluationType.OCC ? new OCCServer(this) : new TwoPLServer(this);
		server.start();
		try {
			// Gives the server two seconds to start before the first request. An interrupt is
			// printed and construction continues.
			Thread.sleep(2000L);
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
		// Only a new name triggers a prepare. The message is sent on a pool thread with zero
		// delay, so this method returns before the server has seen it.
		if(preparedStatementMap.putIfAbsent(name, statement) == null) {
			executorService.schedule(new Runnable() {
				@Override
				public void run() {
					NodeID receiver = APIFactory.getLocalNodeID();
					CQLPrepareMessage message = new CQLPrepareMessage(receiver, receiver, statement);
					logger.debug("Send a prepare message for " + name);
					server.onReceived(message);
				}
			}, 0L, TimeUnit.MILLISECONDS);
		}
	}

	@Override
	public ResultSet executeOnePreparedStatement(IsolationLevel isolationLevel, TxnStatement statement) {
		// The first call on an instance produces id "1", the next "2", and so on.
		String index = String.valueOf(numCQLPrepare.incrementAndGet());
		NodeID receiver = APIFactory.getLocalNodeID();
		TransactionRequest request = new TransactionRequest(isolationLevel,
				Lists.newArrayList(TxnClientUtils.buildItem(preparedStatementMap, statement, receiver)), index);
		TransactionRequestMessage message = new TransactionRequestMessage(receiver, receiver, request);
		return doExecutePerparedCQL(message);
	}
	
	@Override
	public ResultSet executeMultiPreparedStatements(IsolationLevel isolationLevel, List<TxnStatement> statements) {
		String index = String.valueOf(numCQLPrepare.incrementAndGet());
		NodeID receiver = APIFactory.getLocalNodeID();
		TransactionRequest request = new TransactionRequest(isolationLevel,
				Lists.newArrayList(TxnClientUtils.buildItems(preparedStatementMap, statements, receiver)), index);
		TransactionRequestMessage message = new TransactionRequestMessage(receiver, receiver, request);
		return doExecutePerparedCQL(message);
	}
	
	@Override
	public void printStatus() {
		//doNothing
	}
	
	@Override
	public void close() {
		server.stop();
	}

	@Override
	public void onTxnResponse(TransactionResponseMessage message) {
		String id = message.getID();
		receivedMessages.put(id, message.getTxnResultSet());
		CountDownLatch cdl = countDonwlatches.get(id);
		if(cdl == null){
			logger.error("CountDownLatch for transaction " + id + " is not found!");
		} else {
			cdl.countDown();
		}
		logger.debug("TxnClient - [Received] transaction response for " + id);
	}

	/**
	 * Polls receivedMessages every 2 ms for up to 10 s. A hit is removed from the map as it is
	 * returned. Any failure of future.get is printed and gives ABORTED.
	 */
	private ResultSet doExecuteCQL(CQLRequestMessage message) {
		Future<ResultSet> future = executorService.submit(new Callable<ResultSet>() {
			@Override
			public ResultSet call() throws Exception {
				String requestID = message.getRequest().getID();
				logger.info("Scheduled a new CQL:" + requestID);
				server.onReceived(message);
				long waitEnd = System.currentTimeMillis() + TXN_EXECUTION_TIMEOUT;
				while(System.currentTimeMillis() < waitEnd) {
					ResultSet result = receivedMessages.remove(requestID);
					if(result != null){
						logger.info("Returned CQL result for " + requestID);
						return result;
					}
					Thread.sleep(TXN_WAIT);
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
	
	private ResultSet doExecutePerparedCQL(TransactionRequestMessage message){
		String requestID = message.getRequest().getID();
		Future<ResultSet> future = executorService.submit(new Callable<ResultSet>() {
			@Override
			public ResultSet call() throws Exception {
				logger.info("Send Prepared CQL [" + requestID + "]");
				CountDownLatch cdl = new CountDownLatch(1);
				// The latch is registered before the message is sent, so a reply that arrives
				// immediately can still find it.
				countDonwlatches.put(requestID, cdl);
				server.onReceived(message);
				// Waits 9 s, just under the 10 s future limit, so the task normally returns
				// ABORTED before get gives up. The value returned by await is ignored, and the map
				// lookup decides the result.
				cdl.await(9, TimeUnit.SECONDS);
				countDonwlatches.remove(requestID);
				ResultSet result = receivedMessages.remove(requestID);
				if(result != null){
					return result;
				}
				logger.warn("Timeout [" + requestID + "]");
				return ResultSet.ABORTED;
			}
		});
		try {
			return future.get(TXN_EXECUTION_TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (InterruptedException | ExecutionException 
				| TimeoutException e) {
			// Counting down any latch still registered wakes the pool thread that is still waiting
			// for this request.
			logger.warn("Transaction {" + requestID + "} [TimeOut]!");
			CountDownLatch cdl = countDonwlatches.get(requestID);
			if(cdl != null){
				cdl.countDown();
			}
		}
		return ResultSet.ABORTED;
	}

}
