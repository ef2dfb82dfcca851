/*
 * Groups a transaction's items by the server they belong to, and also holds a deprecated server
 * list. Both collections are kept as passed in.
 */
package mdtc.api.transaction.data;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class TItems implements Serializable {

	private final Map<NodeID, List<TItem>> allItems;
	@Deprecated
	private final List<NodeID> allServers;

	public TItems(Map<NodeID, List<TItem>> allItems, List<NodeID> allServers) {
		this.allItems = allItems;
		this.allServers = allServers;
	}

	public Map<NodeID, List<TItem>> getAllItems() {
		return allItems;
	}

	public List<NodeID> getAllServers() {
		return allServers;
	}

	/**
	 * Collects the item keys mapped to this server, in list order, as the items' own TKey objects.
	 * An unknown server yields an empty list, never null.
	 */
	public List<TKey> keysOnServer(NodeID id) {
		List<TItem> items = allItems.get(id); 
		List<TKey> keys = Lists.newArrayList();
		if (items != null) {
			for (TItem item : items) {
				keys.add(item.txnKey);
			}
		}
		return keys;
		
	}
}
