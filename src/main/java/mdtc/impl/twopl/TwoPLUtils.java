/*
 * Builds a copy of a transaction for a replica data centre. It swaps each participating server for
 * the server with the same id in the given DC, using the index map that APIFactory returns for
 * that DC. Each server's item list moves to its counterpart. The TID, isolation level and client
 * stay the same, and the server list keeps its original order.
 */
package mdtc.impl.twopl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.data.TItem;
import mdtc.api.transaction.data.TItems;
import mdtc.impl.APIFactory;
import mdtc.impl.transaction.Transaction;

public class TwoPLUtils {
  
  public static Transaction convertToLocalDC(Transaction transaction, int dcId) {
    Map<String, NodeID> serverIndexMap = APIFactory.getAllServerIndexFromDC(dcId);
    List<NodeID> servers = Lists.newArrayList();
    Map<NodeID, List<TItem>> items = Maps.newConcurrentMap();
    for(NodeID oldServerID : transaction.getServers()) {
      // Servers are matched across data centres only by their id field, so the same id must exist
      // in the target DC's map.
      NodeID newServerID = serverIndexMap.get(oldServerID.id);
      servers.add(newServerID);
      
      items.put(newServerID, transaction.getTransactionItems(oldServerID));
    }
    return new Transaction(transaction.getID(), new TItems(items, servers), transaction.getIsolationLevel(),
        transaction.getClient());
  }
}
