/*
 * Holds one statement string in a public final field, with no other behavior.
 */
package mdtc.api.transaction.data;

public class CqlItem {

	public final String statement;
	
	public CqlItem(String statement) {
		this.statement = statement;
	}
}
