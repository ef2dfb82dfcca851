/*
 * Runs OCCCoordinator through six validations in a fixed order, on key a at server 0 and key b at
 * server 1, with datacenter 1 holding the replicas. validate plays the servers: it sends the
 * executed transaction for commit and takes any answer at server 0 within 200 ms as the outcome.
 * Otherwise it answers the sync sent to each replica and then expects the committed message. Each
 * commit changes the versions that later validations are checked against, so the calls cannot be
 * reordered.
 */
package mdtc.impl.occ;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mdtc.Nodes;
import mdtc.api.http.NettyServer;
import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.data.IsolationLevel;
import mdtc.api.transaction.data.TID;
import mdtc.api.transaction.data.TItem;
import mdtc.api.transaction.data.TItems;
import mdtc.api.transaction.data.TransactionRequest.Operation;
import mdtc.api.transaction.message.IMessage;
import mdtc.api.transaction.message.MessageType;
import mdtc.conf.ConfHandler;
import mdtc.impl.transaction.Transaction;

import org.junit.Test;

/**
 * The OCC coordinator of the two-datacenter conf: datacenter 1 holds the replicas.
 */
public class OCCCoordinatorRulesTest {
	private static final NodeID SERVER0 = new NodeID("0", "127.0.0.1", 8001);
	private static final NodeID SERVER1 = new NodeID("1", "127.0.0.1", 8002);
	private static final NodeID REPLICA0 = new NodeID("0", "127.0.0.1", 8101);
	private static final NodeID REPLICA1 = new NodeID("1", "127.0.0.1", 8102);

	/**
	 * The test sets these before validate is first called, and validate uses all three.
	 */
	private OCCCoordinator coordinator;
	private BlockingQueue<IMessage> atServer0;
	private BlockingQueue<IMessage> atReplicas;

	/**
	 * Key a on server 0 and key b on server 1, as executed at the given versions.
	 */
	private static Transaction executed(String id, Operation onA, int versionA, Operation onB, int versionB) {
		Map<NodeID, List<TItem>> items = Maps.newConcurrentMap();
		items.put(SERVER0, Lists.newArrayList(item("a", onA, versionA, SERVER0)));
		items.put(SERVER1, Lists.newArrayList(item("b", onB, versionB, SERVER1)));
		// The client is SERVER0, where the test waits for the answers.
		return new Transaction(new TID(id, 0, -1), new TItems(items, Lists.newArrayList(SERVER0, SERVER1)),
				IsolationLevel.OneCopySerilizible, SERVER0);
	}

	private static TItem item(String key, Operation operation, int version, NodeID server) {
		TItem item = new TItem.Builder("tpcc", "usertable", operation).setKey(key).setNode(server).build();
		// The item carries the version it was executed at, which validation compares with the
		// committed one.
		item.occTimestamp = version;
		return item;
	}

	private MessageType validate(Transaction txn) throws Exception {
		coordinator.onReceived(new OCCCommitMessage(SERVER0, coordinator.getID(), txn));
		// An abort comes back within 200 ms, while a commit first waits for the replicas, so no
		// answer here means the commit path.
		IMessage answer = atServer0.poll(200, TimeUnit.MILLISECONDS);
		if (answer != null) {
			return answer.getMessageType();
		}
		for (int i = 0; i < 2; i++) {
			OCCSyncMessage sync = (OCCSyncMessage) atReplicas.poll(10, TimeUnit.SECONDS);
			assertEquals(Lists.newArrayList(REPLICA0, REPLICA1), sync.getTransaction().getServers());
			// Each replica's sync is answered from that replica, with the transaction as received.
			coordinator.onReceived(new OCCSyncedMessage(sync.getReceiverID(), coordinator.getID(), sync.getTransaction()));
		}
		OCCCommittedMessage committed = (OCCCommittedMessage) atServer0.poll(10, TimeUnit.SECONDS);
		assertEquals(txn.getID(), committed.getTransaction().getID());
		// The committed answer names the original servers and items again, not the replica ones.
		assertEquals(Lists.newArrayList(SERVER0, SERVER1), committed.getTransaction().getServers());
		assertEquals("a", committed.getTransaction().getTransactionItems(SERVER0).get(0).getKey());
		return committed.getMessageType();
	}

	@Test
	public void validationCommitsCurrentReadsAndNewWritesOnly() throws Exception {
		ConfHandler.setConfPath(new String[] { "conf/coordinator.conf", "conf/system-2dc-cassandra.conf",
				"conf/transactions.conf", "2", "10", "20", "2", "2" });
		atServer0 = new LinkedBlockingQueue<>();
		atReplicas = new LinkedBlockingQueue<>();
		NettyServer[] listeners = { Nodes.listen(SERVER0, atServer0), Nodes.listen(REPLICA0, atReplicas),
				Nodes.listen(REPLICA1, atReplicas) };
		try {
			coordinator = new OCCCoordinator();
			// the first write of a, a fresh read of b
			assertEquals(MessageType.OCCCommited, validate(executed("1", Operation.Update, 1, Operation.Read, 0)));
			// Version 2 follows the committed 1, so this commits and a is now at 2.
			assertEquals(MessageType.OCCCommited, validate(executed("2", Operation.Update, 2, Operation.Read, 0)));
			// reads the versions last committed
			assertEquals(MessageType.OCCCommited, validate(executed("3", Operation.Read, 2, Operation.Read, 0)));
			// writes a version of a that is already committed
			assertEquals(MessageType.OCCAbort, validate(executed("4", Operation.Update, 2, Operation.Read, 0)));
			// a is read at the committed 2 and b is written at 1, so this commits and b is now at
			// 1.
			assertEquals(MessageType.OCCCommited, validate(executed("5", Operation.Read, 2, Operation.Update, 1)));
			// read b before version 1 was committed
			assertEquals(MessageType.OCCAbort, validate(executed("6", Operation.Update, 3, Operation.Read, 0)));
		} finally {
			// All three listeners are stopped even when an assertion fails.
			for (NettyServer listener : listeners) {
				listener.stop();
			}
		}
	}
}
