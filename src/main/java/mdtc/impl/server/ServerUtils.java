/*
 * Routes a transaction's items to the database endpoints that will run them, and decides when one
 * transaction should depend on another. createTxnItems picks one endpoint per item from the
 * candidates the message lists for its key, using findBestEndPoint. It records that choice in
 * CassandraTransactionProxy's shared endpoint cache and groups the items per chosen server.
 * findBestEndPoint ranks candidates first by datacenter and then by numeric IP distance, computed
 * with ipToLong.
 */
package mdtc.impl.server;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mdtc.api.transaction.core.ITransaction;
import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.data.TItem;
import mdtc.api.transaction.data.TItems;
import mdtc.api.transaction.message.TranEndPointMessage;
import mdtc.impl.APIFactory;
import mdtc.impl.transaction.CassandraTransactionProxy;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ServerUtils {
	private static final Logger logger = LogManager.getLogger(ServerUtils.class);
	/**
	 * Transaction endpoints
	 * @param serverID
	 * @param message
	 * @return a map of server and TItem at each server
	 */
	public static TItems createTxnItems(NodeID serverID, TranEndPointMessage message) {
		Map<NodeID, List<TItem>> map = Maps.newConcurrentMap();
		Set<NodeID> allServers = Sets.newHashSet();
		for (TItem item : message.items) {
			List<NodeID> endPoints = message.endpoints.get(item.getKey());
			NodeID endPoint = findBestEndPoint(serverID, endPoints);
			CassandraTransactionProxy.addEndpoint(item.getTxnKey(), endPoint);
			logger.debug("Received best EndPoint: " + endPoint + " of " + endPoints + " for transaction " + message.getRequestID());
			NodeID id = new NodeID(endPoint.id, endPoint.ip, endPoint.port);
			if (map.get(id) == null) {
				map.put(id, new LinkedList<TItem>());
			}
			if (!allServers.contains(id)) {
				allServers.add(id);
			}
			map.get(id).add(item);
		}
		// The server list is built from a HashSet, so its order is unspecified and need not match
		// the order in which items were seen.
		return new TItems(map, Lists.newArrayList(allServers));
	}
	
	public static NodeID findBestEndPoint(final NodeID serverID, List<NodeID> endPoints) {
		// The candidate list must be non-empty, and a single entry is used as is. With more
		// entries, the caller's list is sorted in place, so the caller sees the new order
		// afterwards.
		NodeID bestCandidate = endPoints.get(0);
		if (endPoints.size() > 1) {
			final long serverIP = ipToLong(serverID.getAddress().getAddress());
			final Map<NodeID, Integer> ids = APIFactory.getAllServerDCs();
			Collections.sort(endPoints, new Comparator<NodeID>() {
				@Override
				public int compare(NodeID o1, NodeID o2) {
					if (o1 == null && o2 == null)
						return 0;
					if (o1 == null)
						return -1;
					if (o2 == null)
						return 1;
					
					Integer dc1 = ids.get(o1);
					Integer dc2 = ids.get(o2);
					
					// Prefer endpoints in the same datacenter as the server
					if (dc1 != null && dc2 != null && !dc1.equals(dc2)) {
						// Reached only when both datacenters are known and differ. If neither one
						// is the server's datacenter, the pair falls through to IP distance, as
						// does any pair with an unknown datacenter.
						if (dc1.equals(ids.get(serverID))) {
							return -1;
						} else if (dc2.equals(ids.get(serverID))) {
							return 1;
						}
					}
					
					long ip1 = ipToLong(o1.getAddress().getAddress());
					long ip2 = ipToLong(o2.getAddress().getAddress());
					long diff1 = Math.abs(serverIP - ip1);
					long diff2 = Math.abs(serverIP - ip2);
					
					return diff1 > diff2 ? 1 : (diff1 < diff2 ? -1 : 0);
				}
			});
			
			bestCandidate = endPoints.get(0);
		}
		
		// The winner is looked up again through APIFactory by ip and port, so the caller gets the
		// NodeID that lookup returns rather than the list entry.
		return APIFactory.getNodeIDByAddress(bestCandidate.ip, bestCandidate.port);
	}
	
	public static long ipToLong(InetAddress ip) {
		byte[] octets = ip.getAddress();
		long result = 0;
		for (byte octet : octets) {
			result <<= 8;
			result |= octet & 0xff;
		}
		return result;
	}
	
	/**
	 * Figure out the direction of dependency
	 * @param t1
	 * @param t2
	 * @param serverID
	 * @return
	 */
	public static boolean shouldAddDependency(ITransaction t1, ITransaction t2, NodeID serverID) {
		/**
		 * Already a depedent for t1
		 */
		if (t1.isDependOn(t2.getID()))
			return false;
		
		boolean isT1Committed = t1.hasCommittedOn(serverID);
		boolean isT2Committed = t2.hasCommittedOn(serverID);
		
		/**
		 * Both t1 and t2 has committed
		 */
		if (isT1Committed && isT2Committed)
			return false;
		
		/**
		 * t2 is committed while t1 is not committed, true if
		 * there is a conflict between them
		 */
		if (isT2Committed && t1.isConflict(t2, serverID)) {
			return true;
		}
		
		// Reached when t2 has not committed on this server or the two do not conflict there, so no
		// dependency of t1 on t2 is added.
		return false;
	}

}
