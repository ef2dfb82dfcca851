/*
 * Loads the cluster-wide properties file once and answers lookups on it: view length, storage
 * names, pool sizes, timer intervals, the HTTP client to use, and the lists of servers and
 * coordinators. Address entries hold id:ip:port values, and a server key's fourth dotted segment
 * names its datacenter, which groups servers through getAllServerDCs and the two per-datacenter
 * lists sorted by numeric id. Numeric getters other than numAllNodes fall back to defaults on
 * missing or non-numeric values, and a VIEW_LENGTH other than -1 overrides the file's view length.
 */
package mdtc.conf;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import junit.framework.Assert;

import mdtc.api.http.IHTTPClient;
import mdtc.api.transaction.data.NodeID;
import mdtc.utils.ApacheHTTPClientTool;
import mdtc.utils.AsyncHttpClientTool;
import mdtc.utils.NettyClientTool;
import mdtc.utils.OkHTTPClientTool;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class SystemConfReader {
	private static final Logger logger = LogManager.getLogger(SystemConfReader.class);
	public static String CONF_PATH = "conf" + File.separator + "system.conf";

	private static SystemConfReader instance;

	/**
	 * -1 marks no override; ConfHandler may set another value, which getViewLength then returns
	 * without reading mdtc.view.length.
	 */
	public static int VIEW_LENGTH = -1;

	private final Properties configuration;

	private SystemConfReader() {
		configuration = new Properties();
		// On failure only an error is logged and the properties stay empty, so string getters
		// return null, numeric getters fall to their defaults, and numAllNodes throws
		// NumberFormatException.
		try (FileInputStream in = new FileInputStream(new File(CONF_PATH))) {
			configuration.load(in);
		} catch (IOException e) {
			logger.fatal("Failed to load system configuration " + CONF_PATH + " " + e.getMessage());
		}
	}

	/**
	 * Lazily built once, so CONF_PATH must be final by the first call.
	 */
	public static SystemConfReader instance() {
		if (instance == null)
			instance = new SystemConfReader();

		return instance;
	}

	public int getViewLength() {
		if(VIEW_LENGTH == -1){
			String length = configuration.getProperty("mdtc.view.length");
			try {
				return Integer.valueOf(length);
			} catch (NumberFormatException e) {
				return 10;
			}
		} else {
			return VIEW_LENGTH;
		}
	}

	public String getStorageName() {
		return configuration.getProperty("mdtc.storage");
	}

	/**
	 * Unlike the other numeric getters this has no default: a missing or non-numeric value throws
	 * NumberFormatException.
	 */
	public int numAllNodes() {
		return Integer.parseInt(configuration.getProperty("mdtc.datacenter.nodes.number"));
	}

	public List<NodeID> getAllServerIDs() {
		List<NodeID> ids = Lists.newArrayList();

		// Properties is a hashtable, so the list follows its iteration order, not the order of
		// lines in the file.
		for (Map.Entry<Object, Object> entry : configuration.entrySet()) {
			if (String.valueOf(entry.getKey()).startsWith("mdtc.node.address")) {
				String addr = String.valueOf(entry.getValue());
				// Values are id:ip:port, the first part becoming the NodeID id; a value with fewer
				// than three parts throws ArrayIndexOutOfBoundsException and a non-numeric port
				// NumberFormatException, with nothing caught here.
				String ipAndPort[] = addr.split(":");
				NodeID remoteID = new NodeID(ipAndPort[0], ipAndPort[1], Integer.parseInt(ipAndPort[2]));
				ids.add(remoteID);
			}
		}

		return ids;
	}

	public List<NodeID> getAllCoordinatorIDs() {
		List<NodeID> ids = Lists.newArrayList();

		for (Map.Entry<Object, Object> entry : configuration.entrySet()) {
			if (String.valueOf(entry.getKey()).startsWith("mdtc.coordinator.address")) {
				String addr = String.valueOf(entry.getValue());
				String ipAndPort[] = addr.split(":");
				NodeID remoteID = new NodeID(ipAndPort[0], ipAndPort[1], Integer.parseInt(ipAndPort[2]));
				ids.add(remoteID);
			}
		}

		return ids;
	}

	/**
	 * Tests every configured server with NodeID.isReplicaOf and keeps the matches in
	 * getAllServerIDs order.
	 */
	public List<NodeID> getReplicas(NodeID id) {
		List<NodeID> allServers = getAllServerIDs();
		List<NodeID> replicas = Lists.newArrayList();

		for (NodeID serverID : allServers) {
			if (id.isReplicaOf(serverID)) {
				replicas.add(serverID);
			}
		}

		return replicas;
	}

	public String getKeySpace() {
		return configuration.getProperty("mdtc.storage.keyspace");
	}

	public String getColumnFamily() {
		return configuration.getProperty("mdtc.storage.columnFamily");
	}

	public int getMaxKeyRange() {
		String value = configuration.getProperty("mdtc.max.keyRange");
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			return 10;
		}
	}

	public IHTTPClient getHTTPClient() {
		String httpClient = configuration.getProperty("mdtc.httpclient");
		// Matching ignores case; any other value, including an absent one, selects the Netty
		// client.
		if ("okhttp".equalsIgnoreCase(httpClient))
			return OkHTTPClientTool.getInstance();
		else if ("apache".equalsIgnoreCase(httpClient))
			return ApacheHTTPClientTool.getInstance();
		else if ("async".equalsIgnoreCase(httpClient))
			return AsyncHttpClientTool.getInstance();
		else
			return NettyClientTool.getInstance();
	}

	/**
	 * This and the four pool-size getters after it default to 20 when unset or non-numeric.
	 */
	public int getServerThreadPoolSize() {
		String value = configuration.getProperty("mdtc.server.threadpool.size");
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			return 20;
		}
	}
	
	public int getCoordinatorThreadPoolSize() {
		String value = configuration.getProperty("mdtc.coordinator.threadpool.size");
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			return 20;
		}
	}

	public int getHTTPServerThreadPoolSize() {
		String value = configuration.getProperty("mdtc.httpserver.threadpool.size");
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			return 20;
		}
	}

	public int getHTTPClientThreadPoolSize() {
		String value = configuration.getProperty("mdtc.httpclient.threadpool.size");
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			return 20;
		}
	}

	public int getTxnResolverThreadPoolSize() {
		String value = configuration.getProperty("mdtc.txnresolver.threadpool.size");
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			return 20;
		}
	}

	/**
	 * Same id:ip:port form as the address entries; null when the property is absent.
	 */
	public NodeID get2PLCoordinatorID() {
		String coordinatorID = configuration.getProperty("mdtc.transaction.2PLCoordinator");
		if (coordinatorID != null) {
			String[] ipAndPort = coordinatorID.split(":");
			return new NodeID(ipAndPort[0], ipAndPort[1], Integer.parseInt(ipAndPort[2]));
		} else {
			return null;
		}
	}

	/**
	 * Keys must split on dots into exactly five parts, the fourth being the datacenter number:
	 * mdtc.node.address.2.7 gives datacenter 2. Any failure, including the assertion error, is
	 * caught after the map is partly filled, so it may hold only the servers parsed before the
	 * error.
	 */
	public Map<NodeID, Integer> getAllServerDCs() {
		Map<NodeID, Integer> ids = Maps.newConcurrentMap();
		try {
			for (Map.Entry<Object, Object> entry : configuration.entrySet()) {
				if (String.valueOf(entry.getKey()).startsWith("mdtc.node.address")) {
					String[] names = String.valueOf(entry.getKey()).split("\\.");
					Assert.assertEquals(5, names.length);
					Integer dcNr = Integer.parseInt(names[names.length - 2]);
					String addr = String.valueOf(entry.getValue());
					String ipAndPort[] = addr.split(":");
					NodeID id = new NodeID(ipAndPort[0], ipAndPort[1], Integer.parseInt(ipAndPort[2]));
					ids.put(id, dcNr);
				}
			}
		} catch (Throwable t) {
			logger.error("Error parse all server nodes." + t);
		}
		return ids;
	}

	public List<NodeID> getAllServersInSameDC(NodeID server) {
		List<NodeID> ids = Lists.newArrayList();
		Map<NodeID, Integer> allServerDCs = getAllServerDCs();
		// A null server gives an empty list; otherwise the server must be in the map, since
		// unboxing a missing datacenter throws NullPointerException.
		if (server == null)
			return ids;
		
		int currentDC = allServerDCs.get(server);
		for (NodeID id : allServerDCs.keySet()) {
			// currentDC is an int, so the Integer is unboxed and compared by value rather than by
			// reference.
			if (currentDC == allServerDCs.get(id))
				ids.add(id);
		}
		
		// order the list by numeric node id
		Collections.sort(ids, new Comparator<NodeID>() {
			@Override
			public int compare(NodeID o1, NodeID o2) {
				if (o1 == null && o2 == null) {
					return 0;
				} else if (o1 == null) {
					return -1;
				} else if (o2 == null) {
					return 1;
				} else {
					// Ids compare as integers, so "10" sorts after "9" where string order would
					// put it first; a non-numeric id throws NumberFormatException.
					return Integer.parseInt(o1.id) - Integer.parseInt(o2.id);
				}
			}
		});
		
		return ids;
	}
	
	/**
	 * Unlike getAllServersInSameDC, starts from a datacenter number; one with no servers yields an
	 * empty list.
	 */
	public List<NodeID> getAllServersFromDC(int datacenterID) {
		List<NodeID> ids = Lists.newArrayList();
		Map<NodeID, Integer> allServerDCs = getAllServerDCs();
		for (NodeID id : allServerDCs.keySet()) {
			if (datacenterID == allServerDCs.get(id))
				ids.add(id);
		}
		
		// order the list by numeric node id
		Collections.sort(ids, new Comparator<NodeID>() {
			@Override
			public int compare(NodeID o1, NodeID o2) {
				if (o1 == null && o2 == null) {
					return 0;
				} else if (o1 == null) {
					return -1;
				} else if (o2 == null) {
					return 1;
				} else {
					return Integer.parseInt(o1.id) - Integer.parseInt(o2.id);
				}
			}
		});
		
		return ids;
	}

	
	/**
	 * Equals the number of mdtc.coordinator.address entries.
	 */
	public int getNumOfDC(){
		return getAllCoordinatorIDs().size();
	}
	/**
	 * The three interval getters default to 5 ms and the three thread-pool getters after them
	 * default to 1.
	 */
	public int getMajorityVoteCheckerIntervalMs() {
		String value = configuration.getProperty("votemanager.majorityvote.interval");
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			return 5;
		}
	}

	public int getCoordinatorDispatchIntervalMs() {
		String value = configuration.getProperty("coordinator.dispatch.interval");
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			return 5;
		}
	}

	public int getServerExecutionIntervalMs() {
		String value = configuration.getProperty("server.execution.interval");
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			return 5;
		}
	}

	public int getServerExecutionThreadPoolSize(){
		String value = configuration.getProperty("server.execution.threadpool");
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			return 1;
		}
	}
	
	public int getCoordinatorDispatchThreadPoolSize(){
		String value = configuration.getProperty("coordinator.dispatch.threadpool");
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			return 1;
		}
	}
	
	public int getMajorityVoteCheckerThreadPoolSize(){
		String value = configuration.getProperty("votemanager.majorityvote.threadpool");
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	public String getResultServer() {
		String value = configuration.getProperty("mdtc.result.server");		
		// Returns an empty string rather than null when unset.
		return value==null? "" : value;
	}

	public long getCoordinatorStartupWaitMS() {
		String value = configuration.getProperty("mdtc.coordinator.startupwait");
		try {
			// Parsed as a long; defaults to 10000 ms.
			return Long.valueOf(value);
		} catch (NumberFormatException e) {
			return 10000L;
		}
	}
}
