/*
 * Takes TwoPLCoordinator through lock grants in the two-datacenter conf, with datacenter 1 holding
 * the replicas. A second transaction on the same keys gets no grant until the first releases its
 * locks, and a release completes only once both replicas answer their syncs. Transactions that
 * each wait for one of the released keys are then granted together. release plays server 0 and
 * both replicas.
 */
package mdtc.impl.twopl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mdtc.Nodes;
import mdtc.api.http.NettyServer;
import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.data.NodeIDTest;
import mdtc.api.transaction.data.TID;
import mdtc.api.transaction.message.IMessage;
import mdtc.conf.ConfHandler;
import mdtc.impl.transaction.Transaction;

import org.junit.Test;

/**
 * The 2PL coordinator of the two-datacenter conf: datacenter 1 holds the replicas.
 */
public class TwoPLCoordinatorRulesTest {
	private static final NodeID SERVER0 = new NodeID("0", "127.0.0.1", 8001);
	private static final NodeID SERVER1 = new NodeID("1", "127.0.0.1", 8002);
	private static final NodeID REPLICA0 = new NodeID("0", "127.0.0.1", 8101);
	private static final NodeID REPLICA1 = new NodeID("1", "127.0.0.1", 8102);

	/**
	 * Removes the other server from both the item map and the server list, so the transaction
	 * holds one key: onlyOn(SERVER0, t) keeps only key 0, written on SERVER0.
	 */
	private static Transaction onlyOn(NodeID server, Transaction transaction) {
		NodeID other = server.equals(SERVER0) ? SERVER1 : SERVER0;
		transaction.getTransactionItems().getAllItems().remove(other);
		transaction.getServers().remove(other);
		return transaction;
	}

	/**
	 * Releases the transaction's locks, which waits for both replicas to sync it.
	 */
	private static void release(TwoPLCoordinator coordinator, Transaction transaction, BlockingQueue<IMessage> atServer0,
			BlockingQueue<IMessage> atReplica0, BlockingQueue<IMessage> atReplica1) throws InterruptedException {
		coordinator.onReceived(new ReleaseLocksMessage(SERVER0, coordinator.getID(), transaction));
		for (NodeID replica : new NodeID[] { REPLICA0, REPLICA1 }) {
			// Identity comparison works here since the loop iterates over the same constants.
			BlockingQueue<IMessage> queue = replica == REPLICA0 ? atReplica0 : atReplica1;
			Transaction synced = ((TwoPLSyncMessage) queue.poll(10, TimeUnit.SECONDS)).getTransaction();
			assertEquals(Lists.newArrayList(REPLICA0, REPLICA1), synced.getServers());
			// Each replica's sync names both replicas and holds the one item of that replica.
			assertEquals(1, synced.getTransactionItems(replica).size());
			// No grant may reach server 0 before this replica's sync is answered.
			assertNull(atServer0.poll(100, TimeUnit.MILLISECONDS));
			coordinator.onReceived(new TwoPLSyncedMessage(replica, coordinator.getID(), synced));
		}
	}

	@Test
	public void secondTransactionGetsTheLocksOnlyAfterTheFirstIsSyncedAndReleased() throws Exception {
		ConfHandler.setConfPath(new String[] { "conf/coordinator.conf", "conf/system-2dc-cassandra.conf",
				"conf/transactions.conf", "1", "10", "20", "2", "2" });
		BlockingQueue<IMessage> atServer0 = new LinkedBlockingQueue<>();
		BlockingQueue<IMessage> atReplica0 = new LinkedBlockingQueue<>();
		BlockingQueue<IMessage> atReplica1 = new LinkedBlockingQueue<>();
		NettyServer[] listeners = { Nodes.listen(SERVER0, atServer0), Nodes.listen(REPLICA0, atReplica0),
				Nodes.listen(REPLICA1, atReplica1) };
		try {
			TwoPLCoordinator coordinator = new TwoPLCoordinator();
			NodeID id = coordinator.getID();
			Transaction first = NodeIDTest.twoServerTransaction(new TID("1", 0, -1), SERVER0, SERVER1);
			// Both transactions use keys 0 and 1 on the same servers, so the second needs locks
			// the first holds.
			Transaction second = NodeIDTest.twoServerTransaction(new TID("2", 0, -1), SERVER0, SERVER1);

			coordinator.onReceived(new AcquireLocksMessage(SERVER0, id, first));
			assertEquals(first.getID(), ((LocksAcquiredMessage) atServer0.poll(10, TimeUnit.SECONDS)).getTransaction().getID());
			coordinator.onReceived(new AcquireLocksMessage(SERVER0, id, second));
			// No grant within 300 ms shows that the second is waiting.
			assertNull(atServer0.poll(300, TimeUnit.MILLISECONDS));

			release(coordinator, first, atServer0, atReplica0, atReplica1);
			assertEquals(second.getID(), ((LocksAcquiredMessage) atServer0.poll(10, TimeUnit.SECONDS)).getTransaction().getID());
			// first still lists its own servers and both items after the release, though the syncs
			// named the replicas.
			assertEquals(Lists.newArrayList(SERVER0, SERVER1), first.getServers());
			assertEquals(2, first.getAllItems().size());

			// each waits for one of the second's keys: releasing them grants both
			Transaction onKey0 = onlyOn(SERVER0, NodeIDTest.twoServerTransaction(new TID("3", 0, -1), SERVER0, SERVER1));
			Transaction onKey1 = onlyOn(SERVER1, NodeIDTest.twoServerTransaction(new TID("4", 0, -1), SERVER0, SERVER1));
			coordinator.onReceived(new AcquireLocksMessage(SERVER0, id, onKey0));
			coordinator.onReceived(new AcquireLocksMessage(SERVER0, id, onKey1));
			// Both wait, as second holds keys 0 and 1.
			assertNull(atServer0.poll(300, TimeUnit.MILLISECONDS));
			release(coordinator, second, atServer0, atReplica0, atReplica1);
			Set<TID> granted = Sets.newHashSet();
			// The two grants may arrive in either order, so they are collected into a set.
			for (int i = 0; i < 2; i++) {
				granted.add(((LocksAcquiredMessage) atServer0.poll(10, TimeUnit.SECONDS)).getTransaction().getID());
			}
			assertEquals(Sets.newHashSet(onKey0.getID(), onKey1.getID()), granted);
		} finally {
			for (NettyServer listener : listeners) {
				listener.stop();
			}
		}
	}
}
