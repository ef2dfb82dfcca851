/*
 * Orders transactions solely by their IDs, as TID.compareTo ranks them.
 */
package mdtc.api.transaction.data;

import java.util.Comparator;

import mdtc.impl.transaction.Transaction;

public class TransactionComparator implements Comparator<Transaction> {

	@Override
	public int compare(Transaction o1, Transaction o2) {
		return o1.getID().compareTo(o2.getID());
	}
}
