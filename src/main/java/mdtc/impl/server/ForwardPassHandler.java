/*
 * Runs a transaction's forward pass on one server, then passes it along its server list. It
 * compares the transaction with local transactions on the same keys, recording a dependency on
 * each incompatible one and a mutual conflict with each compatible one that still conflicts. The
 * transaction is then added to the server. The next server in the transaction's list receives a
 * ForwardPass message; on the last server, the server is told the forward pass is done.
 */
package mdtc.impl.server;

import java.util.Map;

import mdtc.api.transaction.core.ITransaction;
import mdtc.api.transaction.data.TID;
import mdtc.api.transaction.message.MessageType;
import mdtc.api.transaction.message.TransactionMessage;
import mdtc.impl.APIFactory;
import mdtc.impl.transaction.Transaction;
import mdtc.impl.tsort.TranDependency;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

class ForwardPassHandler implements Runnable {

	private static final Logger logger = LogManager
			.getLogger(ForwardPassHandler.class);

	private final ITransaction transaction;
	private final Server server;

	public ForwardPassHandler(ITransaction transaction, Server server) {
		this.transaction = transaction;
		this.server = server;
	}

	@Override
	public void run() {
		try {
			Map<TID, ITransaction> localTransactions = server
					.getTransactions(transaction.keysOnServer(server.getID()));
			for (TID localTranID : localTransactions.keySet()) {
				ITransaction localTran = localTransactions.get(localTranID);
				// Add dependency only if the two transactions are not
				// compatible
				if (ServerUtils.shouldAddDependency(transaction, localTran,
						server.getID())) {
					logger.debug(server.getCurrentViewStr() + " Transaction "
							+ transaction.getID() + " add dependency "
							+ localTranID + " in Forward pass.");

					transaction.addDepended(localTranID, "From ForwardPass");
					// The local transaction is looked up again and gets the dependant link only if
					// the server still holds it.
					if (server.getTransaction(localTran.getID()) != null) {
						server.getTransaction(localTran.getID()).addDependant(
								transaction.getID());
					}

					server.addDependency(new TranDependency(localTranID,
							transaction.getID()));
				} else {
					if (transaction.isConflict(localTran, server.getID())) {
						transaction.addConflict(localTranID);
						// Unlike the backward pass, the conflict is recorded on both transactions.
						localTran.addConflict(transaction.getID());
					}
				}
			}

			// Added after the scan, so the scan covers only transactions already on this server.
			server.addTransaction(transaction);

			int serverIndex = transaction.getServers().indexOf(server.getID());
			// The error is printed, not thrown; serverIndex stays -1, so next is 0 and the message
			// goes to the first listed server.
			if (serverIndex == -1) {
				new RuntimeException("The server " + server.getID()
						+ " is not part of the transaction "
						+ transaction.getID() + " servers!").printStackTrace();
			}

			// Example: servers [S1, S2, S3] on S2 give index 1 and next 2, so S3 receives the
			// message; on S3, next is 3 and onFPDone runs.
			int next = serverIndex + 1;
			if (next < transaction.getServers().size()) {
				// The cast needs a Transaction instance; a failure is caught below and printed.
				server.send(new TransactionMessage(MessageType.ForwardPass,
						APIFactory.getLocalNodeID(), transaction
								.getServers().get(next), (Transaction) transaction));
			} else {
				server.onFPDone(transaction);
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}
}
