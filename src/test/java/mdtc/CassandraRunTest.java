/*
 * End-to-end checks against a local Cassandra: each test launches the program's mains as child
 * processes through Nodes and lets a client example write a block of four usertable rows. It then
 * verifies both the client's printed results and the rows read back over a direct driver session.
 * One static Cluster and Session, opened before the class and closed after it, serve every test.
 * Each scenario owns its own id block (100, 110, 200, 210, 300, 400, 500, 600), so the tests never
 * read each other's rows.
 */
package mdtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.google.common.collect.Maps;
import com.google.common.collect.ObjectArrays;

import java.io.File;
import java.util.Map;

import mdtc.api.transaction.client.TransactionClient;
import mdtc.api.transaction.client.TransactionClientExample;
import mdtc.api.transaction.client.TxnStatement;
import mdtc.conf.ConfHandler;
import mdtc.impl.coodinator.CoordinatorMain;
import mdtc.impl.server.ServerMain;
import mdtc.result.ResultReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Needs Cassandra on 127.0.0.1:9042 with conf/schema.cql (cassandra/cassandra.sh).
 */
public class CassandraRunTest {
	private static final String SYSTEM = "conf/system-cassandra.conf";
	private static Cluster cluster;
	private static Session session;

	@BeforeClass
	public static void connect() {
		cluster = Cluster.builder().addContactPoint("127.0.0.1").build();
		session = cluster.connect();
	}

	@AfterClass
	public static void close() {
		cluster.close();
	}

	/**
	 * Reads ids from..from+3 into a sorted map, so it compares with the expected map regardless of
	 * row order; absent ids are simply missing. For example, from=100 queries ids 100, 101, 102
	 * and 103.
	 */
	private static Map<Integer, String> rows(int from) {
		Map<Integer, String> rows = Maps.newTreeMap();
		for (Row row : session.execute("SELECT id, value FROM tpcc.usertable WHERE id IN (" + from + ", " + (from + 1)
				+ ", " + (from + 2) + ", " + (from + 3) + ")")) {
			rows.put(row.getInt("id"), row.getString("value"));
		}
		return rows;
	}

	/**
	 * Clears the block first so that a rerun starts empty. It then launches the example client
	 * with from, its node conf, SYSTEM and the transactions conf, followed by any evaluation
	 * arguments, and returns the client's log.
	 */
	private static File example(Nodes nodes, String name, String nodeConf, String transactions, int from,
			String... evaluation) throws Exception {
		session.execute("DELETE FROM tpcc.usertable WHERE id IN (" + from + ", " + (from + 1) + ", " + (from + 2) + ", "
				+ (from + 3) + ")");
		return nodes.start(name, TransactionClientExample.class,
				ObjectArrays.concat(new String[] { String.valueOf(from), nodeConf, SYSTEM, transactions }, evaluation, String.class));
	}

	private static void assertCommitted(File log, int from) throws Exception {
		// Waits for the last reported statement whatever its outcome, so a failure also ends the
		// wait and the asserts below print the log.
		Nodes.await(log, "Two statements: ", 30000);
		String printed = Nodes.read(log);
		assertTrue(printed, printed.contains("CQL: Succeed"));
		assertTrue(printed, printed.contains("One statement: Succeed"));
		assertTrue(printed, printed.contains("Two statements: Succeed"));
		Map<Integer, String> expected = Maps.newTreeMap();
		expected.put(from, "cql");
		expected.put(from + 1, "one");
		expected.put(from + 2, "two");
		expected.put(from + 3, "three");
		// servers write their items asynchronously
		long end = System.currentTimeMillis() + 10000;
		while (!expected.equals(rows(from)) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		// Checked again after the loop so that a timeout fails showing the expected and actual
		// maps.
		assertEquals(expected, rows(from));
	}

	/**
	 * Starts the coordinator with the same SYSTEM and transactions confs as the other processes
	 * and waits up to 20 s for the given line. The embedded and remote tests wait for the resolver
	 * line; the baseline tests wait for the Netty server line.
	 */
	private static void coordinator(Nodes nodes, String transactions, String started, String... evaluation) throws Exception {
		File log = nodes.start("cassandra-coordinator", CoordinatorMain.class,
				ObjectArrays.concat(new String[] { "conf/coordinator.conf", SYSTEM, transactions }, evaluation, String.class));
		Nodes.await(log, started, 20000);
	}

	/**
	 * Runs only a coordinator and two example clients, one per server conf, with separate blocks
	 * 100 and 110; no ServerMain is launched.
	 */
	@Test
	public void embeddedClientsInBothNodesCommitToCassandra() throws Exception {
		String transactions = "conf/transactions-embedded.conf";
		try (Nodes nodes = new Nodes()) {
			coordinator(nodes, transactions, "Started Transaction resolver");
			File node0 = example(nodes, "embedded-client0", "conf/server0.conf", transactions, 100);
			File node1 = example(nodes, "embedded-client1", "conf/server1.conf", transactions, 110);
			assertCommitted(node0, 100);
			assertCommitted(node1, 110);
		}
	}

	/**
	 * An embedded client in node 0 (it stops its node when it closes) and a standalone server in node 1.
	 */
	private static void baselineCommits(int from, String... evaluation) throws Exception {
		String transactions = "conf/transactions-embedded.conf";
		try (Nodes nodes = new Nodes()) {
			coordinator(nodes, transactions, "Netty server is started", evaluation);
			// Server 1 must log its Netty start before the client runs, and all three processes
			// get the same evaluation arguments.
			Nodes.await(nodes.start("baseline-server1", ServerMain.class, ObjectArrays.concat(
					new String[] { "conf/server1.conf", SYSTEM, transactions }, evaluation, String.class)),
					"Netty server is started", 20000);
			assertCommitted(example(nodes, "baseline-client0", "conf/server0.conf", transactions, from, evaluation), from);
		}
	}

	@Test
	public void twoPhaseLockingClientCommitsToCassandra() throws Exception {
		// Differs from the OCC test only in the first evaluation argument and the id block.
		baselineCommits(400, "1", "10", "20", "2", "2");
	}

	@Test
	public void occClientCommitsToCassandra() throws Exception {
		baselineCommits(500, "2", "10", "20", "2", "2");
	}

	@Test
	public void remoteClientsCommitThroughTheirServers() throws Exception {
		String transactions = "conf/transactions-remote.conf";
		try (Nodes nodes = new Nodes()) {
			coordinator(nodes, transactions, "Started Transaction resolver");
			File server0 = nodes.start("cassandra-server0", ServerMain.class, "conf/server0.conf", SYSTEM, transactions);
			File server1 = nodes.start("cassandra-server1", ServerMain.class, "conf/server1.conf", SYSTEM, transactions);
			// Clients start only after both servers have logged receiving InitView.
			Nodes.await(server0, "Received [InitView]", 20000);
			Nodes.await(server1, "Received [InitView]", 20000);
			File node0 = example(nodes, "remote-client0", "conf/server0.conf", transactions, 200);
			File node1 = example(nodes, "remote-client1", "conf/server1.conf", transactions, 210);
			assertCommitted(node0, 200);
			assertCommitted(node1, 210);
		}
	}

	@Test
	public void baselineClientWritesStraightToCassandra() throws Exception {
		try (Nodes nodes = new Nodes()) {
			// Runs with no coordinator or server process, using the baseline transactions conf and
			// block 300.
			assertCommitted(example(nodes, "baseline-client", "conf/server0.conf", "conf/transactions-baseline.conf", 300), 300);
		}
	}

	@Test
	public void baselineClientReadsCountersVarintsAndAddressesAndBindsValuesAsGiven() throws Exception {
		// Counter columns cannot be inserted, only incremented, so each run adds 1 to hits. The
		// varint 12345678901234567890 exceeds the long maximum of 9223372036854775807.
		session.execute("CREATE TABLE IF NOT EXISTS tpcc.hits (id int PRIMARY KEY, hits counter)");
		session.execute("UPDATE tpcc.hits SET hits = hits + 1 WHERE id = 1");
		session.execute("CREATE TABLE IF NOT EXISTS tpcc.peers (id int PRIMARY KEY, address inet, total varint)");
		session.execute("INSERT INTO tpcc.peers (id, address, total) VALUES (1, '127.0.0.1', 12345678901234567890)");
		ConfHandler.setConfPath(new String[] { "conf/server0.conf", SYSTEM, "conf/transactions-baseline.conf" });
		TransactionClient client = new TransactionClient();
		try {
			assertTrue(client.executeStatement("SELECT hits FROM tpcc.hits WHERE id = 1").isSucceed());
			assertTrue(client.executeStatement("SELECT address, total FROM tpcc.peers WHERE id = 1").isSucceed());
			client.setPrepareStatement("put", "INSERT INTO usertable (id, value) VALUES (?, ?)");
			// The value "$1 Off" must be stored verbatim; the final assert reads it back after the
			// client has closed.
			client.executeSingleStatementTxn(new TxnStatement("put", "600", "usertable", new Object[] { 600, "$1 Off" }, false));
		} finally {
			client.close();
		}
		assertEquals("$1 Off", session.execute("SELECT value FROM tpcc.usertable WHERE id = 600").one().getString("value"));
	}

	@Test
	public void resultReaderPrintsThroughputAndAbortRatePerSetting() throws Exception {
		// Truncated so that the reader sees exactly the three rows below.
		session.execute("TRUNCATE mdtc_tpcc.result");
		String insert = "INSERT INTO mdtc_tpcc.result (id, view_length, exe_delay, type, num_clients, throughput, "
				+ "succeed_txns, aborted_txns) VALUES (uuid(), ";
		// Both rows share the setting v5,d60,t0,c1. The expected line sums their throughput, 10.0
		// + 2.5 = 12.5, and gives an abort rate of 2 aborted / (8 succeeded + 2 aborted) = 20.0%.
		session.execute(insert + "5, 60, 0, 1, 10.0, 4, 1)");
		session.execute(insert + "5, 60, 0, 1, 2.5, 4, 1)");
		// Alone in its setting, so the expected line shows 7.25 txn/s and 0 / (3 + 0) = 0.0%.
		session.execute(insert + "10, 15, 3, 100, 7.25, 3, 0)");
		try (Nodes nodes = new Nodes()) {
			// ResultReader gets the contact point and must exit with 0 before its log is read.
			File log = nodes.start("result-reader", ResultReader.class, "127.0.0.1");
			assertEquals(0, nodes.waitForLast());
			String printed = Nodes.read(log);
			assertTrue(printed, printed.contains("v5,d60,t0,c1 --> througthput=12.5 txn/s, abortRate=20.0%"));
			assertTrue(printed, printed.contains("v10,d15,t3,c100 --> througthput=7.25 txn/s, abortRate=0.0%"));
			// A setting with no rows is printed too, with zero throughput and an abort rate of 0 /
			// 0 = NaN.
			assertTrue(printed, printed.contains("v5,d60,t1,c1 --> througthput=0.0 txn/s, abortRate=NaN%"));
		}
	}
}
