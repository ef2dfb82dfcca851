/*
 * Serializes one instance of every listed message type with GsonHelper, parses it back and
 * requires the same class, message type, sender and receiver, plus identical JSON when the parsed
 * message is serialized again. It then spot-checks that a batch's nested transaction and a
 * response's items survive the round trip.
 */
package mdtc.api.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;

import mdtc.api.transaction.data.CQLRequest;
import mdtc.api.transaction.data.IsolationLevel;
import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.data.NodeIDTest;
import mdtc.api.transaction.data.TID;
import mdtc.api.transaction.data.TranConflictPair;
import mdtc.api.transaction.data.TransactionRequest;
import mdtc.api.transaction.data.TransactionResponse;
import mdtc.api.transaction.message.*;
import mdtc.impl.occ.*;
import mdtc.impl.transaction.Transaction;
import mdtc.impl.tsort.TranDependency;
import mdtc.impl.twopl.*;

import org.junit.Test;

public class GsonHelperTest {

	@Test
	public void everyRegisteredMessageSurvivesJsonRoundTrip() throws Exception {
		NodeID from = new NodeID("0", "127.0.0.1", 8001);
		NodeID to = new NodeID("1", "127.0.0.1", 8002);
		// A transaction with ID "3", reused by every message that carries one.
		Transaction txn = NodeIDTest.twoServerTransaction("3");
		TID tid = txn.getID();
		// A second TID, so the dependency and conflict messages carry two distinct ids.
		TID other = new TID("4", 1, 9);
		Map<Integer, List<Transaction>> batch = Maps.newHashMap();
		// An Integer map key, checked after parsing at index 22.
		batch.put(27, Lists.newArrayList(txn));
		TransactionResponseMessage response = new TransactionResponseMessage(from, to,
				TransactionResponse.Result.Aborted, "3");
		// Gives the response items, so its parsed copy must still expose them for the receiver.
		response.setITems(txn.getTransactionItems());

		// Order matters here: TxnBatchMessage must stay at index 22 for the cast after the loop.
		List<IMessage> messages = Lists.newArrayList(
				new HBMessage(from, to),
				new RegisterMessage(from, to),
				new TransactionMessage(MessageType.BackwardPass, from, to, txn),
				new TransactionRequestMessage(from, to, new TransactionRequest(IsolationLevel.OneCopySerilizible,
						txn.getAllItems(), "3")),
				response,
				new ViewInitMessage(1234567L, from, to),
				new MajorityVoteMessage(from, to, txn),
				new CatchupMessage(from, to, txn),
				new TranEndPointMessage("3", from, to, "tpcc", txn.getAllItems(), IsolationLevel.OneCopySerilizible, to),
				new AddDependencyMessage(from, to, new TranDependency(tid, other)),
				new CheckDependencyMessage(tid, from, to, Lists.newArrayList(new TranConflictPair(tid, other))),
				new DependencyResultMessage(tid, from, to, Sets.newHashSet(new TranDependency(other, tid))),
				new CQLRequestMessage(from, to, new CQLRequest("9", IsolationLevel.OneCopySerilizible,
						"SELECT * FROM usertable", "tpcc", "usertable", TransactionRequest.Operation.Read)),
				new CQLPrepareMessage(from, to, "INSERT INTO usertable (id, value) VALUES (?, ?)"),
				new AcquireLocksMessage(from, to, txn),
				new ReleaseLocksMessage(from, to, txn),
				new LocksAcquiredMessage(from, to, txn),
				new CommitMessage(from, to, tid),
				new ReadonlyResultMessage(from, to, txn),
				new ReadonlyTxnMessage(from, to, txn),
				new ReadonlyReturnCheckDoneMessage(from, to, txn, true),
				new ReadonlyReturnCheckMessage(from, to, txn),
				new TxnBatchMessage(from, to, batch),
				new TxnFromRemoteMessage(from, to, txn),
				new MajorityVoteStartMessage(from, to, txn),
				new MajorityVoteDoneMessage(from, to, txn),
				new NewTxnMessage(from, to, txn),
				new AbortMessage(from, to, txn),
				new TwoPLExecuteMessage(from, to, txn),
				new TwoPLExecutedMessage(from, to, txn),
				new TwoPLSyncMessage(from, to, txn),
				new TwoPLSyncedMessage(from, to, txn),
				new OCCExecuteMessage(from, to, txn),
				new OCCExecutedMessage(from, to, txn),
				new OCCSyncMessage(from, to, txn),
				new OCCSyncedMessage(from, to, txn),
				new OCCWritetoKVStoreMessage(from, to, txn),
				new OCCAbortMessage(from, to, txn),
				new OCCCommitMessage(from, to, txn),
				new OCCCommittedMessage(from, to, txn));

		for (IMessage message : messages) {
			String json = GsonHelper.instance().toJson(message);
			// fromJson gets no target type, so the JSON alone must determine the message class.
			IMessage received = GsonHelper.instance().fromJson(json);
			assertEquals(json, message.getClass(), received.getClass());
			assertEquals(json, message.getMessageType(), received.getMessageType());
			// NodeID equality covers id, ip and port, so the endpoints must round-trip whole.
			assertEquals(json, from, received.getSenderID());
			assertEquals(json, to, received.getReceiverID());
			// Serializing the parsed message again must give the same string, so no field is lost
			// or altered in the round trip.
			assertEquals(json, GsonHelper.instance().toJson(received));
		}

		// get(27) finds the list only if the map key is rebuilt as an Integer; the transaction
		// must also keep its ID and servers.
		Transaction received = ((TxnBatchMessage) GsonHelper.instance()
				.fromJson(GsonHelper.instance().toJson(messages.get(22)))).getTransactions().get(27).get(0);
		assertEquals(tid, received.getID());
		assertEquals(txn.getServers(), received.getServers());
		// Compares the first item's statement for each server the original transaction lists.
		for (NodeID server : txn.getServers()) {
			assertEquals(txn.getTransactionItems(server).get(0).getStatement(),
					received.getTransactionItems(server).get(0).getStatement());
		}
		// The response's items must come back keyed by the receiver node.
		assertNotNull(((TransactionResponseMessage) GsonHelper.instance()
				.fromJson(GsonHelper.instance().toJson(response))).getItems().getAllItems().get(to));
	}
}
