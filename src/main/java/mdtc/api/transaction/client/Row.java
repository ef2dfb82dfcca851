/*
 * Serializable wrapper that keeps the given column-name-to-value map as is, uncopied.
 */
package mdtc.api.transaction.client;

import java.io.Serializable;
import java.util.Map;

public class Row implements Serializable {

	private final Map<String, Object> columns;

	public Row(Map<String, Object> columns) {
		this.columns = columns;
	}
}
