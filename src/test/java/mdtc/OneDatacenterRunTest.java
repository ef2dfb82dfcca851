/*
 * Boots a full single-datacenter deployment as processes in a fixed order: the coordinator until
 * its resolver starts, then both servers until each logs InitView, then the simulator. It passes
 * when transactions 0 to 2 each log a commit on both servers and no log contains "Null ctx". It
 * runs once with the shipped system conf and once with the okhttp line appended.
 */
package mdtc;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import mdtc.impl.coodinator.CoordinatorMain;
import mdtc.impl.server.ServerMain;
import mdtc.impl.transaction.TransactionSimulatorMain;

import org.junit.Test;

/**
 * Coordinator with its resolver, two servers and the simulator, as processes on 127.0.0.1.
 */
public class OneDatacenterRunTest {

	/**
	 * Transactions over both servers (key k lives on server k % 2) that conflict on keys 0 and 1.
	 */
	static String transactionsConf() throws Exception {
		Nodes.DIR.mkdirs();
		File transactions = new File(Nodes.DIR, "conflicting.txt");
		// Each line has the form txn=key,op;key,op. Transactions 0 and 1 update keys 0 and 1 in
		// opposite order, and transaction 2 updates key 0 and reads key 1, so every transaction
		// spans both servers.
		Files.write(transactions.toPath(), Arrays.asList("0=0,Update;1,Update", "1=1,Update;0,Update", "2=0,Update;1,Read"));
		File conf = new File(Nodes.DIR, "transactions.conf");
		Files.write(conf.toPath(), Arrays.asList("mdtc.transaction.file=" + transactions.getPath(),
				"mdtc.transaction.abort.time=2000", "mdtc.majorityvote.abort.time=2000"));
		return conf.getPath();
	}

	static void runOneDatacenter(String systemConf) throws Exception {
		String transactions = transactionsConf();
		try (Nodes nodes = new Nodes()) {
			File coordinator = nodes.start("coordinator", CoordinatorMain.class,
					"conf/coordinator.conf", systemConf, transactions);
			Nodes.await(coordinator, "Started Transaction resolver", 20000);
			File server0 = nodes.start("server0", ServerMain.class, "conf/server0.conf", systemConf, transactions);
			File server1 = nodes.start("server1", ServerMain.class, "conf/server1.conf", systemConf, transactions);
			Nodes.await(server0, "Received [InitView]", 20000);
			Nodes.await(server1, "Received [InitView]", 20000);

			File simulator = nodes.start("simulator", TransactionSimulatorMain.class,
					"conf/coordinator.conf", systemConf, transactions);
			for (String txn : new String[] { "0", "1", "2" }) {
				// Each wait allows 30 s on its own, so the six waits in this loop may take up to 3
				// minutes in total.
				Nodes.await(server0, "{" + txn + "} [Commit to k-v store]", 30000);
				Nodes.await(server1, "{" + txn + "} [Commit to k-v store]", 30000);
			}
			for (File log : new File[] { coordinator, server0, server1, simulator }) {
				assertFalse(log.toString(), Nodes.read(log).contains("Null ctx"));
			}
		}
	}

	@Test
	public void transactionsCommitOnBothServersOverNetty() throws Exception {
		runOneDatacenter("conf/system.conf");
	}

	@Test
	public void transactionsCommitOnBothServersOverHttp() throws Exception {
		runOneDatacenter(Nodes.systemConf("system-okhttp.conf", "mdtc.httpclient=okhttp"));
	}
}
