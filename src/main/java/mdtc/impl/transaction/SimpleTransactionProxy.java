/*
 * Groups a request's items by the node each item already names, listing those nodes without
 * repeats in the order they first appear.
 */
package mdtc.impl.transaction;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.data.TItem;
import mdtc.api.transaction.data.TItems;
import mdtc.api.transaction.message.TransactionRequestMessage;
import mdtc.api.transaction.roles.INode;

public class SimpleTransactionProxy implements ITransactionProxy {

	@Override
	public TItems buildTransactionItems(TransactionRequestMessage msg, INode createdServer) {
		Map<NodeID, List<TItem>> map = Maps.newConcurrentMap();
		List<NodeID> allServers = Lists.newArrayList();
		for (TItem item : msg.getRequest().getRequestItems()) {
			// The node must be non-null, since the concurrent map rejects null keys.
			NodeID id = item.getNodeID();
			if (map.get(id) == null) {
				map.put(id, new LinkedList<TItem>());
			}
			if (!allServers.contains(id)) {
				allServers.add(id);
			}
			map.get(id).add(item);
		}
		return new TItems(map, allServers);
	}
}
