/*
 * Carries a client's transaction: its ID, the isolation level to run under, and the items it
 * touches. The nested Operation enum lists the kinds of access an item can make.
 */
package mdtc.api.transaction.data;

import java.io.Serializable;
import java.util.List;

public class TransactionRequest implements Serializable {

	public static enum Operation {
		Create,	Update, Read, Delete
	}

	private final IsolationLevel isolationLevel;
	private final List<TItem> transactionItems;
	private final String id;
	
	public TransactionRequest(IsolationLevel isolationLevel, List<TItem> requestItems, String id) {
		this.isolationLevel = isolationLevel;
		// Stored as passed, so the caller's list and this request share the same items.
		this.transactionItems = requestItems;
		this.id = id;
	}
	
	public IsolationLevel getIsolationLevel() {
		return isolationLevel;
	}
	
	public List<TItem> getRequestItems() {
		return transactionItems;
	}

	@Override
	public String toString() {
		// Only the items appear in the text; the ID and isolation level are left out.
		return "Items: {" + transactionItems.toString() + "}";
	}

	public String getID() {
		return this.id;
	}
}
