/*
 * Value pair of two TIDs whose equality and hash cover both ends in order, so a->b and b->a are
 * different dependencies while duplicates collapse in sets.
 */
package mdtc.impl.tsort;

import java.io.Serializable;
import java.util.Objects;

import mdtc.api.transaction.data.TID;

/**
 * Transaction "from" commits before transaction "to".
 */
public class TranDependency implements Serializable {

	public final TID from;
	public final TID to;

	public TranDependency(TID from, TID to) {
		this.from = from;
		this.to = to;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof TranDependency) {
			TranDependency another = (TranDependency) obj;
			return Objects.equals(from, another.from) && Objects.equals(to, another.to);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(from, to);
	}

	@Override
	public String toString() {
		return from + "->" + to;
	}
}
