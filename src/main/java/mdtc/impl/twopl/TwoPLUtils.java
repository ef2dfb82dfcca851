package mdtc.impl.twopl;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import mdtc.api.transaction.data.NodeID;
import mdtc.impl.APIFactory;
import mdtc.impl.transaction.Transaction;

public class TwoPLUtils {
  
  public static Transaction convertToLocalDC(Transaction transaction, int dcId) {
    Map<String, NodeID> serverIndexMap = APIFactory.getAllServerIndexFromDC(dcId);
    List<NodeID> servers = Lists.newArrayList();
    for(NodeID oldServerID : transaction.getServers()) {
      NodeID newServerID = serverIndexMap.get(oldServerID.id);
      servers.add(newServerID);
      
      transaction.updateItems(newServerID, transaction.getTransactionItems(oldServerID));
      transaction.getTransactionItems().getAllItems().remove(oldServerID);
    }
    transaction.getServers().clear();
    transaction.getServers().addAll(servers);
    return transaction;
  }
}
