package mdtc.impl.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mdtc.api.transaction.core.ITransaction;
import mdtc.api.transaction.data.NodeIDTest;
import mdtc.conf.ConfHandler;
import mdtc.impl.APIFactory;
import mdtc.impl.transaction.Transaction;
import mdtc.impl.tsort.TranDependency;

import org.junit.Test;

public class ServerPassOrderTest {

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

		server.forwardPass(first);
		server.forwardPass(second);
		assertTrue(server.hasDependency(new TranDependency(first.getID(), second.getID())));
		assertFalse(server.hasDependency(new TranDependency(second.getID(), first.getID())));

		long start = System.currentTimeMillis();
		server.backwardPass(second);
		Thread.sleep(100);
		assertFalse(second.hasCommittedOn(server.getID()));

		server.backwardPass(first);
		awaitCommitted(first, server);
		awaitCommitted(second, server);
		// committed, not aborted: the abort comes only after the transaction abort time
		assertTrue(System.currentTimeMillis() - start < APIFactory.getTransactionAbortTime());
		assertTrue(first.getDepenedTransactions().isEmpty());
	}
}
