/*
 * Holds one transaction's items per server along with its dependency, dependant, conflict and
 * per-server commit state. The state sets are concurrent so several threads can record into them.
 * ServerUtils.shouldAddDependency combines hasCommittedOn, isDependOn and isConflict to decide
 * dependency direction. Equality and hashing use only the TID.
 */
package mdtc.impl.transaction;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mdtc.api.transaction.client.ResultSet;
import mdtc.api.transaction.core.ITransaction;
import mdtc.api.transaction.data.IsolationLevel;
import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.data.TID;
import mdtc.api.transaction.data.TItem;
import mdtc.api.transaction.data.TItems;
import mdtc.api.transaction.data.TKey;
import mdtc.api.transaction.data.TransactionRequest;
import mdtc.impl.APIFactory;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class Transaction implements ITransaction, Serializable {
	private static final long serialVersionUID = -1639534123578078957L;
	private static final Logger logger = LogManager.getLogger(Transaction.class);

	private final TID id;
	private final IsolationLevel isolationLevel;
	private final TItems transactionItems;
	/**
	 * Transactions this one depends on, filled by addDepended. depdantTIDs holds the reverse
	 * direction, filled by addDependant.
	 */
	private final Set<TID> dependedTIDs;
	private final Set<TID> conflictTIDs;
	private final Set<TID> depdantTIDs;
	/**
	 * Servers on which onCommitted has been called; hasCommittedOn reads this.
	 */
	private final Set<NodeID> committedServers;
	private final NodeID clientID;
	private final List<NodeID> allServers;
	private final boolean isNoConflictWrite;
	public static class Statistics {
		String phase;
		long time;
		public Statistics(String phase, long time) {
			this.phase = phase;
			this.time = time;
		}
	}
	
	public Transaction(TID tid, TItems transactionItems, IsolationLevel isolationLevel, NodeID clientID) {
		this.id = tid;
		this.transactionItems = transactionItems;
		this.isolationLevel = isolationLevel;
		dependedTIDs = Sets.newConcurrentHashSet();
		conflictTIDs = Sets.newConcurrentHashSet();
		depdantTIDs = Sets.newConcurrentHashSet();
		committedServers = Sets.newConcurrentHashSet();
		this.clientID = clientID;
		// The server list is taken once from the TItems given here, so its order follows the proxy
		// that built them.
		allServers = transactionItems.getAllServers();
		// Read once at construction; while true, isConflict reports no conflict for any pair.
		isNoConflictWrite = APIFactory.isNoConlictWrite();
	}
	
	@Override
	public TID getID() {
		return id;
	}
	
	@Override
	public List<NodeID> getServers() {
		return this.allServers;
	}

	@Override
	public TItems getTransactionItems() {
		return transactionItems;
	}

	@Override
	public List<TItem> getTransactionItems(NodeID server) {
		List<TItem> items = transactionItems.getAllItems().get(server);
		// A fresh empty list stands in for a server with no items, so callers need not handle
		// null.
		if (items == null) {
			items = new ArrayList<TItem>();
		}
		return items;
	}
	
	@Override
	public Set<TID> getDepenedTransactions() {
		return this.dependedTIDs;
	}
	
	@Override
	public Set<TID> getConflictedTransactions() {
		return this.conflictTIDs;
	}
	
	
	public IsolationLevel getIsolationLevel() {
		return this.isolationLevel;
	}
	
	
	@Override
	public String toString() {
		return "ID: " + id.toString() + " NumItmes: " + transactionItems.getAllItems().size() + 
				" NumDepended: " + dependedTIDs.size() + 
				" NumDependant: " + depdantTIDs.size() + 
				" NumConflicts: " + conflictTIDs.size() +
				" NumCommittedServers: " + committedServers.size() +
				" ClientID: " + clientID;
	}

	@Override
	public boolean hasCommittedOn(NodeID server) {
		return committedServers.contains(server);
	}
	
	@Override
	public Set<NodeID> getCommittedServers() {
		return committedServers;
	}
	
	@Override
	public void addDepended(TID tid, String reason) {
		// Self-dependencies and repeats are ignored, so the log line appears only for the first
		// addition.
		if (!tid.equals(getID()) && !dependedTIDs.contains(tid)) {
			logger.info("Add transaction dependency '" + tid + "->" + 
						getID() + "' " + reason);
			dependedTIDs.add(tid);
		}
	}
	
	@Override
	public void addConflict(TID tid) {	
		if (!tid.equals(getID())) {
			conflictTIDs.add(tid);
		}
	}
	
	@Override
	public void onCommitted(NodeID server) {
		committedServers.add(server);
	}

	@Override
	public NodeID getFirstServer() {
		// Both ends of the server list throw when the transaction has no servers.
		return getServers().get(0);
	}
	
	@Override
	public NodeID getLastServer() {
		return getServers().get(getServers().size()-1);
	}
	
	/**
	 * Check if two transactions are two conflicted transactions
	 */
	@Override
	public boolean isConflict(ITransaction transaction, NodeID serverID) {
		//<Key, Operation> on serverID
		if (this.isNoConflictWrite)
			return false;
		
		Map<String, TransactionRequest.Operation> operations1 = getOperationsPerkeyOnServer(this, serverID);
		Map<String, TransactionRequest.Operation> operations2 = getOperationsPerkeyOnServer(transaction, serverID);
		
		// A key this side only reads conflicts only if the other side writes it; a key this side
		// writes conflicts if the other side touches it at all. Example: read k1 against read k1
		// is no conflict, while write k1 against read k1 is a conflict.
		for (Map.Entry<String, TransactionRequest.Operation> entry : operations1.entrySet()) {
			if (entry.getValue() == TransactionRequest.Operation.Read) {
				TransactionRequest.Operation otherOp = operations2.get(entry.getKey());
				if (otherOp == null || otherOp == TransactionRequest.Operation.Read) {
					continue;
				}
				else {
					return true;
				}
			}
			else if (operations2.containsKey(entry.getKey())) {
				return true;
			}
		}
		
		return false;
	}
	
	private Map<String, TransactionRequest.Operation> getOperationsPerkeyOnServer(ITransaction transaction, NodeID serverID) {
		Map<String, TransactionRequest.Operation> map = Maps.newHashMap();
		List<TItem> items = transaction.getTransactionItems(serverID);
		if (items == null) {
			logger.warn("Transaction " + transaction.getID() 
					+ " doesn't have items on server " + serverID 
					+ " ITems are: " + transaction.getAllItems());
			return map;
		}
		
		for (TItem item : transaction.getTransactionItems(serverID)) {
			// Keys are compared by their string form. If one key appears twice on a server, the
			// later item's operation overwrites the earlier one.
			map.put(item.getTxnKey().toString(), item.operation);
		}
		
		return map;
	}

	@Override
	public boolean isDependOn(TID id) {
		return dependedTIDs.contains(id);
	}

	@Override
	public void addDependant(TID tid) {
		if (!tid.equals(getID()) && !depdantTIDs.contains(tid)) {
			logger.debug("Add dependant: for " + getID() + "<-" + tid);
			depdantTIDs.add(tid);
		}
	}
	
	@Override
	public Set<TID> getDenpendants() {
		return depdantTIDs;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof Transaction))
			return false;
		
		Transaction another = (Transaction)obj;
		return this.id.equals(another.id);
	}
	
	@Override
	public int hashCode() {
		// Built from the id alone, which keeps it consistent with equals.
		return id.hashCode() + 31;
	}
	
	@Override
	public List<TKey> keysOnServer(NodeID id) {
		return this.transactionItems.keysOnServer(id);
	}

	@Override
	public NodeID getClient() {
		return this.clientID;
	}

	@Override
	public ResultSet getResult() {
		return ResultSet.SUCCEED;
	}
	
	@Override
	public String getRequsetID() {
		return id.requestID;
	}
	
	@Override
	public List<TItem> getAllItems() {
		List<TItem> allItems = Lists.newArrayList();
		for (List<TItem> items : getTransactionItems().getAllItems().values()) {
			allItems.addAll(items);
		}
		
		return allItems;
	}

	@Override
	public boolean isReadOnlyTxn() {
		List<TItem> allItems = getAllItems();
		// A transaction with no items counts as read-only.
		for (TItem item : allItems) {
			if (item.operation != TransactionRequest.Operation.Read)
				return false;
		}
		
		return true;
	}

	@Override
	public boolean isIssuedFromDC(int datacenterID) {
		return this.getID().issuedDatacenterID == datacenterID;
	}

	@Override
	public void updateItems(NodeID id, List<TItem> items) {
		// Writes straight into the shared TItems map; the server list captured at construction is
		// left unchanged.
		this.getTransactionItems().getAllItems().put(id, items);
	}

	@Override
	public void updateExecutionOffset(int numViewOffset) {
		this.id.setExecutionOffset(numViewOffset);
	}

	@Override
	public void updateStatistics(String phase, long time) {
	}

	@Override
	public String getStatistcs() {
		return "";
	}
}
