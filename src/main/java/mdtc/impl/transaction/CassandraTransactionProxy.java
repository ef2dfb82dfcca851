/*
 * Splits a transaction request's items into per-server groups. The active path deals items
 * round-robin over the servers that APIFactory reports as sharing the constructing server's
 * datacenter. A static concurrent map of transaction key to endpoint is shared by every instance;
 * ServerUtils fills it through addEndpoint, and allKeysFoundInCache and createTItems read it.
 */
package mdtc.impl.transaction;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.data.TItem;
import mdtc.api.transaction.data.TItems;
import mdtc.api.transaction.data.TKey;
import mdtc.api.transaction.message.TransactionRequestMessage;
import mdtc.api.transaction.roles.INode;
import mdtc.impl.APIFactory;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Transaction proxy for Cassandra database
 *
 */
public class CassandraTransactionProxy implements ITransactionProxy {
	private static final Logger logger = LogManager.getLogger(CassandraTransactionProxy.class);
	/**
	 * Static and concurrent, so every proxy instance and thread sees the same entries. A
	 * concurrent map rejects null keys and values.
	 */
	private final static Map<TKey, NodeID> cachedEndpoints = Maps.newConcurrentMap();
	
	private final List<NodeID> allServerInSameDC;
	public CassandraTransactionProxy(NodeID server) {
		allServerInSameDC = APIFactory.getAllServersInSameDC(server);
	}
	
	public static void addEndpoint(TKey key, NodeID endpointId) {
		cachedEndpoints.put(key, endpointId);
	}
	
	@Override
	public TItems buildTransactionItems(TransactionRequestMessage msg, INode createdServer) {
		return buildFromCustomized(msg, createdServer);
	}
	
	/**
	 * Distributes the items round-robin over the servers in the same datacenter
	 */
	private TItems buildFromCustomized(TransactionRequestMessage message, INode createdServer) {
		Map<NodeID, List<TItem>> map = Maps.newConcurrentMap();
		List<NodeID> allServers = Lists.newArrayList();
		int itemIx = 0;
		int numAllServersInSameDC = allServerInSameDC.size();
		for (TItem item : message.getRequest().getRequestItems()) {
			// Example: with 3 servers, items 0 to 4 go to servers 0, 1, 2, 0, 1. An empty server
			// list makes this modulo throw on the first item.
			int idIx = itemIx % numAllServersInSameDC;
			NodeID id = allServerInSameDC.get(idIx);
			if (map.get(id) == null) {
				map.put(id, new LinkedList<TItem>());
			}
			// A list rather than a set, so servers keep the order in which they first received an
			// item.
			if (!allServers.contains(id)) {
				allServers.add(id);
			}
			logger.trace("[AddTransactionItem] {" + message.getRequest().getID() + "} Item: " 
					+ item.txnKey + " to " + id);
			map.get(id).add(item);
			itemIx++;
		}
		return new TItems(map, allServers);
	}
	
	private boolean allKeysFoundInCache(List<TItem> items) {
		for (TItem item : items) {
			if (cachedEndpoints.get(item.getTxnKey()) == null) {
				return false;
			}
		}
		
		return true;
	}
	
	private TItems createTItems(TransactionRequestMessage message) {
		Map<NodeID, List<TItem>> map = Maps.newConcurrentMap();
		Set<NodeID> allServers = Sets.newHashSet();
		for (TItem item : message.getRequest().getRequestItems()) {
			// Expects every key to be cached, as allKeysFoundInCache checks. A missing key yields
			// a null id, which the concurrent map rejects.
			NodeID id = cachedEndpoints.get(item.getTxnKey());
			if (map.get(id) == null) {
				map.put(id, new LinkedList<TItem>());
			}
			if (!allServers.contains(id)) {
				allServers.add(id);
			}
			map.get(id).add(item);
		}
		return new TItems(map, Lists.newArrayList(allServers));
	}
}
