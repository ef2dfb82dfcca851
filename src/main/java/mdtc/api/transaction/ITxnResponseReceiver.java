/*
 * Callback through which a server hands back each transaction's response.
 */
package mdtc.api.transaction;

import mdtc.api.transaction.message.TransactionResponseMessage;

public interface ITxnResponseReceiver{
	void onTxnResponse(TransactionResponseMessage message);
}
