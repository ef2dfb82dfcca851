package mdtc.impl.transaction;

import mdtc.api.transaction.data.TItems;
import mdtc.api.transaction.message.TransactionRequestMessage;
import mdtc.api.transaction.roles.INode;

/**
 * Proxy for creating transactions in the system
 *
 */
public interface ITransactionProxy {
	/**
	 * Build all database items for a transaction
	 * @param transactionMessage
	 * @return
	 */
	public TItems buildTransactionItems(TransactionRequestMessage transactionMessage, INode createdServer);
}
