/*
 * Identifies a transaction by issuing datacenter, issuing view and creation timestamp, and derives
 * from the issuing view the views where it should execute and vote. Equality, hashing and ordering
 * use only those three fields. requestID and executionOffset take no part, so changing the offset
 * never changes a TID's identity or place in a sorted set.
 */
package mdtc.api.transaction.data;

import java.io.Serializable;
import java.util.Random;

import mdtc.impl.APIFactory;

public class TID implements Comparable<TID>, Serializable {

	public final int issuedDatacenterID;
	public final int issuedViewID;
	public final long timeStamp;
	public final String requestID;
	/**
	 * Public and mutable, unlike the identity fields; it shifts all three view calculations below
	 * by the same amount.
	 */
	public int executionOffset = 0;
	
	public TID(String requestID, int datacenterID, int viewID) {
		this.requestID = requestID;
		this.issuedDatacenterID = datacenterID;
		this.issuedViewID = viewID;
		// Adds a random 0 to 99 nanoseconds so that two TIDs made at the same instant are likely
		// to differ. nanoTime values are only comparable within one JVM.
		this.timeStamp = System.nanoTime() + new Random().nextInt(100);
	}
	
	/**
	 * Example: issued view 10, delay 4 and offset 0 give view 14.
	 */
	public int expectedExecutionView() {
		return issuedViewID + APIFactory.getTransactionExecutionDelay() + executionOffset;
	}
	
	public int expectedVoteView() {
		// Example with delay 4: 10 + 8 + 2 + offset = 20. Halving uses integer division, so a
		// delay of 5 also adds 2.
		return issuedViewID + 2 * APIFactory.getTransactionExecutionDelay() + APIFactory.getTransactionExecutionDelay()/2 + executionOffset;
	}
	
	public int issuedView() {
		return issuedViewID + executionOffset;
	}

	@Override
	public String toString() {
		return requestID;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof TID) {
			TID another = (TID) obj;
			return this.issuedDatacenterID == another.issuedDatacenterID
					&& this.issuedViewID == another.issuedViewID
					&& this.timeStamp == another.timeStamp;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return  this.issuedDatacenterID + this.issuedViewID + Long.hashCode(this.timeStamp) + 31;
	}

	@Override
	public int compareTo(TID o) {
		// Orders by view, then timestamp, then datacenter; a null argument counts as smaller than
		// this TID.
		if (o != null) {
			if (this.issuedViewID != o.issuedViewID)
				return this.issuedViewID - o.issuedViewID;
			else if (this.timeStamp != o.timeStamp)
				return this.timeStamp - o.timeStamp > 0 ? 1 : -1;
			else
				return this.issuedDatacenterID - o.issuedDatacenterID;
		}
		return 1;
	}

	public void setExecutionOffset(int numViewOffset) {
		this.executionOffset = numViewOffset;
	}
}
