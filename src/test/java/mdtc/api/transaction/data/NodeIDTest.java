/*
 * Builds the two-server fixture transaction that other rule tests reuse, and checks NodeID's
 * rules. Equality and hash follow id, host and port together, and isReplicaOf holds between nodes
 * with the same id at different addresses. NodeIDs inside a NewTxnMessage keep their order, item
 * mapping, equality and replica relation after Netty object serialization and after a Gson round
 * trip.
 */
package mdtc.api.transaction.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.serialization.ClassResolvers;
import io.netty.handler.codec.serialization.ObjectDecoder;
import io.netty.handler.codec.serialization.ObjectEncoder;

import java.util.List;
import java.util.Map;

import mdtc.api.json.GsonHelper;
import mdtc.api.transaction.message.NewTxnMessage;
import mdtc.impl.transaction.Transaction;

import org.junit.Test;

public class NodeIDTest {
	static final NodeID SERVER0 = new NodeID("0", "127.0.0.1", 8001);
	static final NodeID SERVER1 = new NodeID("1", "127.0.0.1", 8002);
	/**
	 * REMOTE0 shares SERVER0's id and host but not its port, which makes the two replicas of each
	 * other.
	 */
	static final NodeID REMOTE0 = new NodeID("0", "127.0.0.1", 8101);

	/**
	 * A transaction writing key 0 on server 0 and reading key 1 on server 1.
	 */
	public static Transaction twoServerTransaction(String requestID) {
		return twoServerTransaction(new TID(requestID, 0, 7), SERVER0, SERVER1);
	}

	public static Transaction twoServerTransaction(TID tid, NodeID server0, NodeID server1) {
		Map<NodeID, List<TItem>> items = Maps.newConcurrentMap();
		items.put(server0, Lists.newArrayList(item("0", TransactionRequest.Operation.Update, server0)));
		items.put(server1, Lists.newArrayList(item("1", TransactionRequest.Operation.Read, server1)));
		// The list passed to TItems fixes the server order that getServers returns, with server0
		// first.
		return new Transaction(tid, new TItems(items, Lists.newArrayList(server0, server1)),
				IsolationLevel.OneCopySerilizible, new NodeID("-1", "127.0.0.1", 9566));
	}

	private static TItem item(String key, TransactionRequest.Operation operation, NodeID node) {
		return new TItem.Builder("tpcc", "usertable", operation).setKey(key).setNode(node)
				.setStatement("statement " + key).build();
	}

	@Test
	public void equalityAndReplicaRule() {
		assertEquals(SERVER0, new NodeID("0", "127.0.0.1", 8001));
		assertEquals(SERVER0.hashCode(), new NodeID("0", "127.0.0.1", 8001).hashCode());
		// The same address under another id is a different node.
		assertNotEquals(SERVER0, new NodeID("1", "127.0.0.1", 8001));
		assertNotEquals(SERVER0, REMOTE0);

		assertTrue(SERVER0.isReplicaOf(REMOTE0));
		assertTrue(REMOTE0.isReplicaOf(SERVER0));
		// The relation excludes the node itself and nodes with another id on the same host.
		assertFalse(SERVER0.isReplicaOf(SERVER0));
		assertFalse(SERVER0.isReplicaOf(SERVER1));
		assertEquals(8001, SERVER0.getAddress().getPort());
		assertEquals("127.0.0.1", SERVER0.getAddress().getAddress().getHostAddress());
	}

	@Test
	public void survivesNettyAndJsonRoundTrips() throws Exception {
		NewTxnMessage sent = new NewTxnMessage(SERVER0, SERVER1, twoServerTransaction("5"));

		EmbeddedChannel encoder = new EmbeddedChannel(new ObjectEncoder());
		encoder.writeOutbound(sent);
		EmbeddedChannel decoder = new EmbeddedChannel(
				new ObjectDecoder(Integer.MAX_VALUE, ClassResolvers.cacheDisabled(null)));
		// The encoder's output buffer is handed to the decoder directly, so the message goes
		// through the same byte form it would have on the wire.
		decoder.writeInbound((Object) encoder.readOutbound());
		NewTxnMessage overNetty = (NewTxnMessage) decoder.readInbound();
		assertSameNodes(sent, overNetty);

		// GsonHelper.fromJson returns the message type from the JSON alone, with no class given.
		NewTxnMessage overJson = (NewTxnMessage) GsonHelper.instance().fromJson(GsonHelper.instance().toJson(sent));
		assertSameNodes(sent, overJson);
	}

	private static void assertSameNodes(NewTxnMessage sent, NewTxnMessage received) {
		assertEquals(sent.getSenderID(), received.getSenderID());
		assertEquals(sent.getReceiverID(), received.getReceiverID());
		Transaction transaction = received.getTransaction();
		// Received nodes compare equal to the constants, so equality after decoding is by value,
		// not by instance.
		assertEquals(Lists.newArrayList(SERVER0, SERVER1), transaction.getServers());
		assertEquals(1, transaction.getTransactionItems(SERVER0).size());
		assertEquals("1", transaction.getTransactionItems(SERVER1).get(0).getKey());
		assertEquals(1, transaction.getServers().indexOf(SERVER1));
		// The replica relation is kept as well: the decoded server 0 is a replica of REMOTE0 but
		// not of SERVER0 itself.
		assertTrue(transaction.getServers().get(0).isReplicaOf(REMOTE0));
		assertFalse(transaction.getServers().get(0).isReplicaOf(SERVER0));
	}
}
