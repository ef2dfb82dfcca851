/*
 * Replays transactions from a properties file against the servers. Each property is one
 * transaction whose value holds items separated by semicolons, each item written as key,Operation.
 * An item goes to the node whose numeric id equals its key modulo 2, and the first item's node
 * receives the request. Requests go out through APIFactory's HTTP client from a five-thread
 * scheduled pool, submitted 10 ms apart.
 */
package mdtc.impl.transaction;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import mdtc.api.transaction.data.IsolationLevel;
import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.data.TItem;
import mdtc.api.transaction.data.TransactionRequest;
import mdtc.api.transaction.message.TransactionRequestMessage;
import mdtc.conf.ConfHandler;
import mdtc.conf.TranConfReader;
import mdtc.impl.APIFactory;
import mdtc.impl.coodinator.HTTPCoordinatorProxy;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class TransactionSimulatorMain {
	private static final Logger logger = LogManager.getLogger(HTTPCoordinatorProxy.class);
	
	private static final int DEFAULT_POOL_SIZE = 5;
	public static ScheduledExecutorService executorService = Executors.newScheduledThreadPool(DEFAULT_POOL_SIZE);
	
	public static void main(String[] args) throws InterruptedException, FileNotFoundException, IOException {
		ConfHandler.setConfPath(args);
		TransactionSimulatorMain tsm = new TransactionSimulatorMain();
		tsm.scheduleTransactionsFromFile();
	}
	
	private void scheduleTransactionsFromFile() throws FileNotFoundException, IOException, InterruptedException {
		File tranFile = new File(TranConfReader.instance().getTransactionSimulationFile());
		Properties prop = new Properties();
		try (FileInputStream in = new FileInputStream(tranFile)) {
			prop.load(in);
		}
		logger.info("MDTC Transaction simulator start to schedule transactions from file: " + tranFile.getAbsolutePath());	
		List<NodeID> allNodes = APIFactory.getAllServerIDs();
		int txnRequests = 0;
		// Properties iterates in hash order, not file order, and request ids follow this iteration
		// order.
		for (Map.Entry<Object, Object> entry : prop.entrySet()) {	
			// Node choice matches on id, so the shuffle only changes which node wins when several
			// share an id.
			Collections.shuffle(allNodes);
			List<TItem> items = Lists.newArrayList();
			String tranStr = String.valueOf(entry.getValue());
			String[] itemsStr = tranStr.split(";");
			boolean isFirstItem = true;
			NodeID receiver = null;
			for (String itemStr : itemsStr) {
				if (itemStr == null || itemStr.isEmpty())
					continue;
				// Example: "12,Write" gives key "12" and operation name "Write". A segment without
				// a comma throws, and valueOf throws on any name that is not an exact enum
				// constant.
				String[] splited = itemStr.split(",");
				String key = splited[0];
				NodeID itemNode = getItemNode(allNodes, key);
				if (isFirstItem) {
					receiver = itemNode;
					isFirstItem = false;
				}
				TransactionRequest.Operation operation = TransactionRequest.Operation.valueOf(splited[1]);
				TItem item = new TItem.Builder(APIFactory.getKeySpace(), APIFactory.getColumnFamily(), operation)
				.setKey(key)
				.setStatement(entry.getKey().toString())
				.setNode(itemNode)
				.build();
				items.add(item);
			}
			
			// Fails when the value held no non-empty item segment.
			Assert.assertNotNull(receiver);
			// Request ids run "0", "1", "2" and so on in scheduling order.
			TransactionRequest tranRequest = new TransactionRequest(IsolationLevel.OneCopySerilizible, items, String.valueOf(txnRequests++));
			executorService.schedule(new TransactionTask(tranRequest, receiver), 0, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
	}
	
	/**
	 * Finds the node whose id equals (Key % 2)
	 * @param allNodes
	 * @param key
	 * @return
	 */
	private NodeID getItemNode(List<NodeID> allNodes, String key) {
		for (NodeID node : allNodes) {
			// Both sides must parse as integers. Example: key "7" gives 7 % 2 = 1, which matches
			// node "1". A negative odd key gives -1, matching no node, so the exception below is
			// thrown.
			if (Integer.parseInt(node.id) == Integer.parseInt(key)%2) {
				System.out.println("Key " + key + " - Node " + node.id);
				return node;
			}
		}
		
		throw new RuntimeException("No node found for key " + key);
	}
	
	public class TransactionTask implements Runnable {
		final TransactionRequest request;
		final NodeID receiver;
		
		public TransactionTask(TransactionRequest transaction, NodeID receiver) {
			this.request = transaction;
			this.receiver = receiver;
		}

		@Override
		public void run() {
			TransactionRequestMessage msg = new TransactionRequestMessage(new NodeID("-1", "127.0.0.1", 9000), receiver, request);
			logger.info("Scheduled a new transaction: " + msg.toString());
			APIFactory.getHTTPClient().sendMessage(msg);
		}
		
	}
}
