/*
 * Unchecked IllegalArgumentException subtype that carries only a message.
 */
package mdtc.impl.tsort;

public class SortAbortedException extends IllegalArgumentException {
	private static final long serialVersionUID = 1L;
	
	public SortAbortedException(String message) {
		super(message);
	}
}
