/*
 * Starts TransactionResolverMain as its own process with the coordinator conf and records two
 * dependencies in it over Netty. It then sends a dependency check for one conflicting pair and
 * reads the answer at a listener for the server. With first before third and third before second
 * already known, the pair (second, first) can only be ordered first before second without a cycle,
 * and that single dependency is the expected answer.
 */
package mdtc.impl.resolver;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mdtc.Nodes;
import mdtc.api.http.NettyServer;
import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.data.TID;
import mdtc.api.transaction.data.TranConflictPair;
import mdtc.api.transaction.message.AddDependencyMessage;
import mdtc.api.transaction.message.CheckDependencyMessage;
import mdtc.api.transaction.message.DependencyResultMessage;
import mdtc.api.transaction.message.IMessage;
import mdtc.api.transaction.message.MessageType;
import mdtc.impl.tsort.TranDependency;
import mdtc.utils.NettyClientTool;

import org.junit.Test;

public class TransactionResolverMainTest {

	@Test
	public void standaloneResolverAnswersCheckDependency() throws Exception {
		NodeID resolver = new NodeID("0", "127.0.0.1", 9000);
		NodeID server = new NodeID("0", "127.0.0.1", 8011);
		final BlockingQueue<IMessage> received = new LinkedBlockingQueue<>();
		NettyServer listener = Nodes.listen(server, received);
		try (Nodes nodes = new Nodes()) {
			File log = nodes.start("resolver", TransactionResolverMain.class,
					"conf/coordinator.conf", "conf/system.conf", "conf/transactions.conf");
			// Messages are sent only once the log shows the resolver started, waiting up to 20 s.
			Nodes.await(log, "Started Transaction resolver", 20000);

			TID first = new TID("1", 0, 3);
			TID second = new TID("2", 0, 3);
			TID third = new TID("3", 0, 4);
			NettyClientTool.getInstance().sendMessage(new AddDependencyMessage(server, resolver, new TranDependency(first, third)));
			NettyClientTool.getInstance().sendMessage(new AddDependencyMessage(server, resolver, new TranDependency(third, second)));
			// Waiting for the second dependency in the log, plus 200 ms, lets both dependencies be
			// recorded before the check is sent.
			Nodes.await(log, "Received [AddTransactionDependency] " + new TranDependency(third, second), 10000);
			Thread.sleep(200);
			NettyClientTool.getInstance().sendMessage(new CheckDependencyMessage(second, server, resolver,
					Lists.newArrayList(new TranConflictPair(second, first))));

			IMessage answer = received.poll(10, TimeUnit.SECONDS);
			assertEquals(MessageType.DependencyCheckResult, answer.getMessageType());
			DependencyResultMessage result = (DependencyResultMessage) answer;
			assertEquals(second, result.getTID());
			assertEquals(Sets.newHashSet(new TranDependency(first, second)), result.getDependencies());
		} finally {
			// The shared client is closed and the listener stopped even when an assertion fails.
			NettyClientTool.getInstance().close();
			listener.stop();
		}
	}
}
