/*
 * Pairs two transaction IDs; CheckDependencyMessage sends a list of these.
 */
package mdtc.api.transaction.data;

import java.io.Serializable;

public class TranConflictPair implements Serializable {

	public final TID tid1;
	public final TID tid2;
	
	public TranConflictPair(TID tid1, TID tid2) {
		this.tid1 = tid1;
		this.tid2 = tid2;
	}
}
