/*
 * Reports whether a transaction succeeded or was aborted through one immutable result field.
 */
package mdtc.api.transaction.data;

import java.io.Serializable;

public class TransactionResponse implements Serializable {

	public static enum Result {
		Succeed, Aborted
	}

	public final Result result;
	
	public TransactionResponse(Result result) {
		this.result = result;
	}
}
