/*
 * Tests Coordinator as datacenter 0's coordinator in the two-datacenter conf, which is loaded once
 * for the class. Each test plays the nodes the coordinator talks to through Nodes.listen, whose
 * queue collects what arrives at that address. It covers three rules. convertAsLocal swaps each
 * remote server for the local one with the same id. A batch of remote transactions reaches the
 * head local server sorted by TID, and only once. New transactions arriving together are all put
 * into one batch for the remote coordinator when the view changes.
 */
package mdtc.impl.coodinator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mdtc.Nodes;
import mdtc.api.http.NettyServer;
import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.data.NodeIDTest;
import mdtc.api.transaction.data.TID;
import mdtc.api.transaction.message.IMessage;
import mdtc.api.transaction.message.NewTxnMessage;
import mdtc.api.transaction.message.TxnBatchMessage;
import mdtc.api.transaction.message.TxnFromRemoteMessage;
import mdtc.conf.ConfHandler;
import mdtc.impl.transaction.Transaction;
import mdtc.impl.view.View;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The coordinator of datacenter 0 in the two-datacenter conf.
 */
public class CoordinatorRulesTest {
	private static final NodeID LOCAL0 = new NodeID("0", "127.0.0.1", 8001);
	private static final NodeID LOCAL1 = new NodeID("1", "127.0.0.1", 8002);
	/**
	 * Datacenter 1's servers reuse the local ids 0 and 1, on ports 8101 and 8102.
	 */
	private static final NodeID REMOTE0 = new NodeID("0", "127.0.0.1", 8101);
	private static final NodeID REMOTE1 = new NodeID("1", "127.0.0.1", 8102);
	private static final NodeID REMOTE_COORDINATOR = new NodeID("0", "127.0.0.1", 8100);

	@BeforeClass
	public static void conf() {
		ConfHandler.setConfPath(new String[] { "conf/coordinator.conf", "conf/system-2dc.conf", "conf/transactions.conf" });
	}

	@Test
	public void convertAsLocalMapsRemoteServersById() {
		Coordinator coordinator = new Coordinator();
		Transaction remote = NodeIDTest.twoServerTransaction(new TID("1", 1, 3), REMOTE1, REMOTE0);

		// The remote server list is REMOTE1, REMOTE0, so the local list keeps that order as
		// LOCAL1, LOCAL0. Key 1, read on REMOTE0, moves to LOCAL0, and key 0 moves to LOCAL1.
		Transaction local = coordinator.convertAsLocal(remote);

		assertEquals(Lists.newArrayList(LOCAL1, LOCAL0), local.getServers());
		assertEquals("1", local.getTransactionItems(LOCAL0).get(0).getKey());
		assertEquals("0", local.getTransactionItems(LOCAL1).get(0).getKey());
		assertNull(local.getTransactionItems().getAllItems().get(REMOTE0));
		assertNull(local.getTransactionItems().getAllItems().get(REMOTE1));

		Transaction alreadyLocal = NodeIDTest.twoServerTransaction(new TID("2", 1, 3), LOCAL0, LOCAL1);
		// A transaction that is already local comes back as the same object, unchanged.
		assertSame(alreadyLocal, coordinator.convertAsLocal(alreadyLocal));
		assertEquals(Lists.newArrayList(LOCAL0, LOCAL1), alreadyLocal.getServers());
	}

	@Test
	public void remoteTransactionsGoToTheirHeadServerInTidOrderOnce() throws Exception {
		final BlockingQueue<IMessage> received = new LinkedBlockingQueue<>();
		NettyServer headServer = Nodes.listen(LOCAL0, received);
		try {
			Coordinator coordinator = new Coordinator();
			TID late = new TID("late", 1, 5);
			TID early = new TID("early", 1, 3);
			// The 1 ms pause makes earlyToo created after early. earlyToo is listed first in the
			// batch, so the expected order early, earlyToo relies on creation, not on list
			// position.
			Thread.sleep(1);
			TID earlyToo = new TID("earlyToo", 1, 3);
			Map<Integer, List<Transaction>> batch = Maps.newHashMap();
			batch.put(25, Lists.newArrayList(NodeIDTest.twoServerTransaction(late, REMOTE0, REMOTE1)));
			batch.put(23, Lists.newArrayList(NodeIDTest.twoServerTransaction(earlyToo, REMOTE0, REMOTE1),
					NodeIDTest.twoServerTransaction(early, REMOTE0, REMOTE1)));
			// The batch comes from the remote coordinator, so its transactions still name
			// datacenter 1 servers.
			coordinator.onReceived(new TxnBatchMessage(REMOTE_COORDINATOR, coordinator.getID(), batch));

			coordinator.doDispatch(1000);
			List<TID> dispatched = Lists.newArrayList();
			for (int i = 0; i < 3; i++) {
				TxnFromRemoteMessage message = (TxnFromRemoteMessage) received.poll(10, TimeUnit.SECONDS);
				assertEquals(LOCAL0, message.getReceiverID());
				// Each dispatched copy names local servers and goes to LOCAL0, the first of them.
				assertEquals(Lists.newArrayList(LOCAL0, LOCAL1), message.getTransaction().getServers());
				dispatched.add(message.getTransaction().getID());
			}
			assertEquals(Lists.newArrayList(early, earlyToo, late), dispatched);

			coordinator.onReceived(new TxnBatchMessage(REMOTE_COORDINATOR, coordinator.getID(), batch));
			// Receiving the same batch again dispatches nothing, as each TID is handed on only
			// once.
			assertFalse(coordinator.doDispatch(1000));
		} finally {
			headServer.stop();
		}
	}

	@Test
	public void transactionsArrivingTogetherAreAllBatchedToTheRemoteCoordinator() throws Exception {
		final BlockingQueue<IMessage> received = new LinkedBlockingQueue<>();
		NettyServer remoteCoordinator = Nodes.listen(REMOTE_COORDINATOR, received);
		try {
			final Coordinator coordinator = new Coordinator();
			final int rounds = 100, threads = 4;
			final CyclicBarrier barrier = new CyclicBarrier(threads);
			Nodes.together(threads, new Nodes.Sender() {
				@Override
				public void send(int thread) throws Exception {
					for (int view = 1; view <= rounds; view++) {
						// The barrier makes all four threads send their message for a round at the
						// same moment, so arrivals overlap.
						barrier.await();
						coordinator.onReceived(new NewTxnMessage(LOCAL0, coordinator.getID(),
								NodeIDTest.twoServerTransaction(new TID(view + "-" + thread, 0, view), LOCAL0, LOCAL1)));
					}
				}
			});

			// The batch sent after this view change must hold all 400 transactions, with none lost
			// to the concurrent arrivals.
			coordinator.onViewChanged(new View(0, 0, rounds));
			TxnBatchMessage batch = (TxnBatchMessage) received.poll(10, TimeUnit.SECONDS);
			int batched = 0;
			for (List<Transaction> txns : batch.getTransactions().values())
				batched += txns.size();
			assertEquals(rounds * threads, batched);
			// All 400 transactions write key 0, so key 0's entry in the conflicted keys holds one
			// record per transaction.
			assertEquals(rounds * threads, coordinator.getConflictedKeys().get("0").size());
		} finally {
			remoteCoordinator.stop();
		}
	}
}
