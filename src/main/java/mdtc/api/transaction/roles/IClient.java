/*
 * Declares the client role: reacting to a transaction request message, beginning a transaction,
 * and committing one by its TID.
 */
package mdtc.api.transaction.roles;

import mdtc.api.transaction.core.ITransaction;
import mdtc.api.transaction.data.TID;
import mdtc.api.transaction.message.TransactionRequestMessage;

public interface IClient {
	
	void onTransactionRequest(TransactionRequestMessage msg);
	
	void beginTransaction(ITransaction trx);
	
	void commitTransaction(TID id);
}
