/*
 * Isolation levels a request can name, ordered from serializable down to read-uncommitted.
 */
package mdtc.api.transaction.data;

public enum IsolationLevel {
	OneCopySerilizible,
	Snapshot,
	RepeatableReads,
	ReadCommitted,	
	ReadUncommitted
}
