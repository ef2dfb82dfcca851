package mdtc.impl.twopl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.common.collect.Lists;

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
			Transaction second = NodeIDTest.twoServerTransaction(new TID("2", 0, -1), SERVER0, SERVER1);

			coordinator.onReceived(new AcquireLocksMessage(SERVER0, id, first));
			assertEquals(first.getID(), ((LocksAcquiredMessage) atServer0.poll(10, TimeUnit.SECONDS)).getTransaction().getID());
			coordinator.onReceived(new AcquireLocksMessage(SERVER0, id, second));
			assertNull(atServer0.poll(300, TimeUnit.MILLISECONDS));

			coordinator.onReceived(new ReleaseLocksMessage(SERVER0, id, first));
			for (NodeID replica : new NodeID[] { REPLICA0, REPLICA1 }) {
				BlockingQueue<IMessage> queue = replica == REPLICA0 ? atReplica0 : atReplica1;
				Transaction synced = ((TwoPLSyncMessage) queue.poll(10, TimeUnit.SECONDS)).getTransaction();
				assertEquals(Lists.newArrayList(REPLICA0, REPLICA1), synced.getServers());
				assertEquals(1, synced.getTransactionItems(replica).size());
				assertNull(atServer0.poll(100, TimeUnit.MILLISECONDS));
				coordinator.onReceived(new TwoPLSyncedMessage(replica, id, synced));
			}
			assertEquals(second.getID(), ((LocksAcquiredMessage) atServer0.poll(10, TimeUnit.SECONDS)).getTransaction().getID());
			assertEquals(Lists.newArrayList(SERVER0, SERVER1), first.getServers());
			assertEquals(2, first.getAllItems().size());
		} finally {
			for (NettyServer listener : listeners) {
				listener.stop();
			}
		}
	}
}
