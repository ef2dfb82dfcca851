/*
 * Starts a coordinator and two servers for each of two datacenters, then waits for both
 * coordinators' view sync and every server's InitView. It then runs the simulator against
 * datacenter 0 and requires transactions 0 to 2 to commit on all four servers, with no
 * AbortInMajorityVote in either coordinator log.
 */
package mdtc;

import static org.junit.Assert.assertFalse;

import java.io.File;

import mdtc.impl.coodinator.CoordinatorMain;
import mdtc.impl.server.ServerMain;
import mdtc.impl.transaction.TransactionSimulatorMain;

import org.junit.Test;

/**
 * Two datacenters on 127.0.0.1: transactions issued in datacenter 0 run and commit in both.
 */
public class TwoDatacentersRunTest {

	@Test
	public void transactionsIssuedInOneDatacenterCommitInBoth() throws Exception {
		String system = "conf/system-2dc.conf";
		String transactions = OneDatacenterRunTest.transactionsConf();
		try (Nodes nodes = new Nodes()) {
			File coordinator0 = nodes.start("dc0-coordinator", CoordinatorMain.class, "conf/coordinator.conf", system, transactions);
			// Datacenter 1 uses its own confs under conf/dc1 but the shared two-datacenter system
			// conf.
			File coordinator1 = nodes.start("dc1-coordinator", CoordinatorMain.class, "conf/dc1/coordinator.conf", system, transactions);
			Nodes.await(coordinator0, "Started Transaction resolver", 20000);
			Nodes.await(coordinator1, "Started Transaction resolver", 20000);
			File[] servers = {
					nodes.start("dc0-server0", ServerMain.class, "conf/server0.conf", system, transactions),
					nodes.start("dc0-server1", ServerMain.class, "conf/server1.conf", system, transactions),
					nodes.start("dc1-server0", ServerMain.class, "conf/dc1/server0.conf", system, transactions),
					nodes.start("dc1-server1", ServerMain.class, "conf/dc1/server1.conf", system, transactions) };
			// View sync must finish on both coordinators before the servers are checked for
			// InitView.
			Nodes.await(coordinator0, "View sync is done", 30000);
			Nodes.await(coordinator1, "View sync is done", 30000);
			for (File server : servers) {
				Nodes.await(server, "Received [InitView]", 20000);
			}

			// the one-datacenter system conf lists datacenter 0's servers only
			nodes.start("dc0-simulator", TransactionSimulatorMain.class, "conf/coordinator.conf", "conf/system.conf", transactions);
			// a server commits only once its coordinator has the majority vote
			long deadline = System.currentTimeMillis() + 8000;
			// One 8 s budget covers all twelve waits; each await gets what remains, and once the
			// budget is spent a missing line fails after a single check.
			for (String txn : new String[] { "0", "1", "2" }) {
				for (File server : servers) {
					Nodes.await(server, "{" + txn + "} [Commit to k-v store]", deadline - System.currentTimeMillis());
				}
			}
			// well past mdtc.majorityvote.abort.time, no committed transaction is aborted in the vote
			Thread.sleep(3000);
			for (File coordinator : new File[] { coordinator0, coordinator1 }) {
				assertFalse(coordinator.toString(), Nodes.read(coordinator).contains("[AbortInMajorityVote]"));
			}
		}
	}
}
