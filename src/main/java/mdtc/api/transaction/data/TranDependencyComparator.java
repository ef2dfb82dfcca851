/*
 * Orders dependencies by the issuing view of their from side, then of their to side. At every
 * level a null sorts before a non-null.
 */
package mdtc.api.transaction.data;

import java.util.Comparator;

import mdtc.impl.tsort.TranDependency;

public class TranDependencyComparator implements Comparator<TranDependency> {

	@Override
	public int compare(TranDependency o1, TranDependency o2) {
		if (o1 == null && o2 == null) {
			return 0;
		}
		if (o1 == null) {
			return -1;
		}
		if (o2 == null) {
			return 1;
		}
		// Example: from views 3 and 5 give -2, so the first sorts earlier; equal from views fall
		// through to the to comparison.
		int r1 = o1.from == null ? (o2.from == null ? 0 : -1) : o2.from == null ? 1 : o1.from.issuedViewID - o2.from.issuedViewID;
		if (r1 != 0) {
			return r1;
		}
		return o1.to == null ? (o2.to == null ? 0 : -1) : o2.to == null ? 1 : o1.to.issuedViewID - o2.to.issuedViewID;
	}

}
