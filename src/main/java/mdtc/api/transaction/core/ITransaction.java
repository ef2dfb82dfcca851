/*
 * Declares what the rest of the program can ask of a transaction: its TID, the servers it spans
 * and the items on each, its sets of depended, dependant and conflicting transactions, and which
 * servers have committed it. It also exposes the requesting client, its result and request ID,
 * read-only and datacenter checks, and hooks to replace items, shift the execution view and record
 * statistics.
 */
package mdtc.api.transaction.core;

import java.util.List;
import java.util.Set;

import mdtc.api.transaction.client.ResultSet;
import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.data.TID;
import mdtc.api.transaction.data.TItem;
import mdtc.api.transaction.data.TItems;
import mdtc.api.transaction.data.TKey;

public interface ITransaction {

	public TID getID();

	public List<NodeID> getServers();
	
	public NodeID getFirstServer();

	public NodeID getLastServer();
	
	public TItems getTransactionItems();
	
	/**
	 * Per-server slice of the items; TItems groups items in the same NodeID-to-list form.
	 */
	public List<TItem> getTransactionItems(NodeID id);

	public Set<TID> getDepenedTransactions();

	public Set<TID> getConflictedTransactions();

	public boolean hasCommittedOn(NodeID node);

	public Set<NodeID> getCommittedServers();

	public void addDepended(TID tran, String reason);

	public void addConflict(TID tran);
	
	public void onCommitted(NodeID server);

	public boolean isConflict(ITransaction anotherTransaction, NodeID server);

	public boolean isDependOn(TID tran);
	
	public void addDependant(TID tran);

	public Set<TID> getDenpendants();

	public List<TKey> keysOnServer(NodeID server);
	
	public NodeID getClient();
	
	public ResultSet getResult();
	
	public String getRequsetID();

	public List<TItem> getAllItems();

	public boolean isReadOnlyTxn();

	public boolean isIssuedFromDC(int datacenterID);
	
	public void updateItems(NodeID node, List<TItem> items);

	public void updateExecutionOffset(int viewOffset);

	public void updateStatistics(String key, long value);

	public String getStatistcs();
	
}
