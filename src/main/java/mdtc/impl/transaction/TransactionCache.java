/*
 * Receives transactions through commit, which logs the transaction's id at debug level; neither
 * private item helper is called by the shown code.
 */
package mdtc.impl.transaction;

import mdtc.api.transaction.core.ITransaction;
import mdtc.api.transaction.data.TItem;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Caching for Transaction
 *
 */
public class TransactionCache {
	private static final Logger logger = LogManager.getLogger(TransactionCache.class);
	public TransactionCache() {
		
	}
	
	public void commit(ITransaction transaction) {
		logger.debug("Writing {" + transaction.getID() + "} to transaction cache...");
	}
	
	private void writeToCache(TItem item) {
		
	}
	
	private void readFromCache(TItem item) {
		
	}
	
	
}
