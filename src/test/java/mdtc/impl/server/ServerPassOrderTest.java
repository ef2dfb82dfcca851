/*
 * Tests Server in-process with the server0 conf on three rules. Transactions writing the same key
 * are ordered by forwardPass and committed by backwardPass in that order. Conflicts are judged
 * only on the keys two transactions share at one server. Transactions from concurrent senders,
 * both client requests and remote ones, all get executed. The last test plays server 1 and the
 * coordinator with Nodes.listen, and counts a transaction as executed once a message for it
 * reaches server 1.
 */
package mdtc.impl.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import mdtc.Nodes;
import mdtc.api.http.NettyServer;
import mdtc.api.transaction.core.ITransaction;
import mdtc.api.transaction.data.IsolationLevel;
import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.data.NodeIDTest;
import mdtc.api.transaction.data.TID;
import mdtc.api.transaction.data.TItem;
import mdtc.api.transaction.data.TransactionRequest;
import mdtc.api.transaction.message.IMessage;
import mdtc.api.transaction.message.NewTxnMessage;
import mdtc.api.transaction.message.TransactionMessage;
import mdtc.api.transaction.message.TransactionRequestMessage;
import mdtc.api.transaction.message.TxnFromRemoteMessage;
import mdtc.conf.ConfHandler;
import mdtc.impl.APIFactory;
import mdtc.impl.transaction.Transaction;
import mdtc.impl.tsort.TranDependency;
import mdtc.impl.view.ViewManager;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.junit.Test;

public class ServerPassOrderTest {

	/**
	 * Polls every 20 ms for up to 10 s and then asserts, so a commit that never comes fails with
	 * the transaction in the message.
	 */
	private static void awaitCommitted(ITransaction transaction, Server server) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!transaction.hasCommittedOn(server.getID()) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(transaction.toString(), transaction.hasCommittedOn(server.getID()));
	}

	@Test
	public void backwardPassCommitsADependantOnlyAfterTheTransactionItDependsOn() throws Exception {
		ConfHandler.setConfPath(new String[] { "conf/server0.conf", "conf/system.conf", "conf/transactions.conf" });
		Server server = new Server(null);
		// both write key 0 on this server (server 0, the head) and read key 1 on server 1
		Transaction first = NodeIDTest.twoServerTransaction("1");
		Transaction second = NodeIDTest.twoServerTransaction("2");
		second.addDepended(first.getID(), "ordered on another server");
		// and on transactions that have no key on this server
		for (int i = 0; i < 20; i++) {
			second.addDepended(new TID("elsewhere" + i, 0, 7), "ordered on another server");
		}

		server.forwardPass(first);
		// The order of the two forward passes decides the direction: first is passed first, so
		// second depends on first and not the reverse.
		server.forwardPass(second);
		assertTrue(server.hasDependency(new TranDependency(first.getID(), second.getID())));
		assertFalse(server.hasDependency(new TranDependency(second.getID(), first.getID())));

		long start = System.currentTimeMillis();
		server.backwardPass(second);
		Thread.sleep(100);
		// backwardPass of second alone does not commit it within 100 ms, as first has not
		// committed yet.
		assertFalse(second.hasCommittedOn(server.getID()));

		server.backwardPass(first);
		awaitCommitted(first, server);
		awaitCommitted(second, server);
		// committed, not aborted: the abort comes only after the transaction abort time
		assertTrue(System.currentTimeMillis() - start < APIFactory.getTransactionAbortTime());
		assertTrue(first.getDepenedTransactions().isEmpty());
	}

	@Test
	public void transactionsConflictOnlyOnTheKeysTheyShare() {
		ConfHandler.setConfPath(new String[] { "conf/server0.conf", "conf/system.conf", "conf/transactions.conf" });
		NodeID server0 = new NodeID("0", "127.0.0.1", 8001);
		NodeID server1 = new NodeID("1", "127.0.0.1", 8002);
		// writes key 0 on server 0, reads key 1 on server 1
		Transaction writer = NodeIDTest.twoServerTransaction("1");
		// reads key 1 on server 0, writes key 0 on server 1
		Transaction other = NodeIDTest.twoServerTransaction(new TID("2", 0, 7), server1, server0);
		assertFalse(writer.isConflict(other, server0));
		assertFalse(other.isConflict(writer, server1));
		// A third copy with the writer's layout also writes key 0 on server0, so the shared key
		// makes it a conflict.
		assertTrue(writer.isConflict(NodeIDTest.twoServerTransaction("3"), server0));
	}

	/**
	 * Waits for the other senders, then for the next view to begin.
	 */
	private static void startTogether(AtomicInteger arrived, int senders) {
		// The counter is never reset, so callers pass a running target. With two senders, the
		// first request round waits for 2 arrivals and the second for 4.
		arrived.incrementAndGet();
		while (arrived.get() < senders) {
			Thread.onSpinWait();
		}
		// The current view's end is read only after every sender has arrived, and then each sender
		// spins past it.
		long end = ViewManager.instance().getCurrentView().getViewEnd();
		while (System.currentTimeMillis() < end) {
			Thread.onSpinWait();
		}
	}

	@Test
	public void transactionsArrivingTogetherAreAllExecuted() throws Exception {
		ConfHandler.setConfPath(new String[] { "conf/server0.conf", "conf/system.conf", "conf/transactions.conf" });
		final NodeID server0 = new NodeID("0", "127.0.0.1", 8001);
		final NodeID server1 = new NodeID("1", "127.0.0.1", 8002);
		BlockingQueue<IMessage> atServer1 = new LinkedBlockingQueue<>();
		BlockingQueue<IMessage> atCoordinator = new LinkedBlockingQueue<>();
		NettyServer[] listeners = { Nodes.listen(server1, atServer1), Nodes.listen(APIFactory.getCoordinatorID(), atCoordinator) };
		try {
			final Server server = new Server(null);
			final int rounds = 100, threads = 2;
			final AtomicInteger arrived = new AtomicInteger();
			// Holds remote TIDs as they are made and local ones as the server announces them, and
			// each is removed when server 1 receives it.
			final Set<TID> created = Sets.newConcurrentHashSet();
			// the message log would make the senders take turns
			LogManager.getLogger("mdtc").setLevel(Level.INFO);
			Nodes.together(threads, new Nodes.Sender() {
				@Override
				public void send(int thread) throws Exception {
					for (int round = 0; round < rounds; round++) {
						Transaction local = NodeIDTest.twoServerTransaction("request" + round + "-" + thread);
						// Items for both servers go into one request, as a client would send them.
						List<TItem> items = Lists.newArrayList(local.getTransactionItems(server0));
						items.addAll(local.getTransactionItems(server1));
						startTogether(arrived, threads * (round + 1));
						server.onReceived(new TransactionRequestMessage(local.getClient(), server.getID(),
								new TransactionRequest(IsolationLevel.OneCopySerilizible, items, local.getRequsetID())));
					}
					for (int round = 0; round < rounds; round++) {
						Transaction remote = NodeIDTest.twoServerTransaction(
								new TID("remote" + round + "-" + thread, 1, 100000 + round), server0, server1);
						created.add(remote.getID());
						// The target continues from the request loop: with 2 senders and 100
						// rounds, the first remote round waits for 202 arrivals.
						startTogether(arrived, threads * (rounds + round + 1));
						server.onReceived(new TxnFromRemoteMessage(APIFactory.getCoordinatorID(), server.getID(), remote));
					}
				}
			});
			// Logging goes back to DEBUG once all senders are done.
			LogManager.getLogger("mdtc").setLevel(Level.DEBUG);

			server.executeTxns(Integer.MAX_VALUE);
			// the server announces each transaction that it creates to the coordinator
			for (int announced = 0; announced < rounds * threads;) {
				IMessage message = atCoordinator.poll(10, TimeUnit.SECONDS);
				assertNotNull(message);
				// Other messages at the coordinator are skipped and not counted.
				if (message instanceof NewTxnMessage) {
					created.add(((NewTxnMessage) message).getTransaction().getID());
					announced++;
				}
			}
			IMessage message;
			// Stops once every created TID has been seen, or when server 1 gets nothing for 5 s,
			// and whatever remains fails the next assertion.
			while (!created.isEmpty() && (message = atServer1.poll(5, TimeUnit.SECONDS)) != null) {
				created.remove(((TransactionMessage) message).getTransaction().getID());
			}
			assertEquals(Collections.emptySet(), created);
		} finally {
			for (NettyServer listener : listeners)
				listener.stop();
		}
	}
}
