/*
 * Declares the coordinator node, told when forward passes, view syncs and majority votes finish
 * and when standbys send heartbeats, and able to convert transactions as local and check them for
 * conflicting uncommitted keys.
 */
package mdtc.api.transaction.roles;

import mdtc.api.transaction.core.ITransaction;
import mdtc.api.transaction.core.IView;
import mdtc.impl.transaction.Transaction;

public interface ICoordinator extends INode{
	
	void onForwardPassFinished(ITransaction trx);
	
	void onBecomeCoordinator();

	void onReceivedHB(IStandby standby);

	void notfiyViewStartTime();
	
	void onViewSyncDone();
	
	IView getCurrentView();
	
	void onMajorityVoteDone(Transaction trx);
	
	Transaction convertAsLocal(Transaction trx);
	
	boolean hasConflictedUncommittedKeys(Transaction trx);
}
