/*
 * Delegates to the proxy that APIFactory supplies. For prepared-statement transactions it records
 * the elapsed wall-clock milliseconds in the returned ResultSet's latency. Single-statement
 * transactions use APIFactory's isolation level, while multi-statement ones use the caller's.
 */
package mdtc.api.transaction.client;

import java.util.List;

import mdtc.api.transaction.data.IsolationLevel;
import mdtc.impl.APIFactory;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class TransactionClient {
    private final static Logger logger = LogManager.getLogger(TransactionClient.class);

    private final ITxnClientProxy txnClientProxy;

    public TransactionClient() {
        txnClientProxy = APIFactory.getTransactionClientProxy(null);
    }

    public ResultSet executeStatement(String statetment) {
        return txnClientProxy.executeStatement(statetment);
    }

    public void setPrepareStatement(String name, String statement) {
        txnClientProxy.setPrepareStatement(name, statement);
    }
    
    public ResultSet executeSingleStatementTxn(TxnStatement statement) {
        logger.debug("[Start] to execute prepared statment...");
        long start = System.currentTimeMillis();
        ResultSet rs = txnClientProxy.executeOnePreparedStatement(APIFactory.getIsolationLevel(), statement);
        // ABORTED and SUCCEED are shared constants, so they are replaced by a fresh copy with the
        // same flag before latency is written; otherwise every holder of the constant would see
        // the last latency set.
        if (rs == ResultSet.ABORTED || rs == ResultSet.SUCCEED)
            rs = new ResultSet(rs.isSucceed());
        // Covers the whole proxy call, including any waiting up to the proxy's timeout.
        rs.latency = System.currentTimeMillis() - start;
        logger.debug("[Done] execute prepared statment!");
        return rs;
    }
    
    public ResultSet executeMultiStatementsTxn(IsolationLevel isolationLevel, List<TxnStatement> statements) {
        logger.debug("[Start] to execute batched prepared statment");
        long start = System.currentTimeMillis();
        ResultSet rs = txnClientProxy.executeMultiPreparedStatements(isolationLevel, statements);
        if (rs == ResultSet.ABORTED || rs == ResultSet.SUCCEED)
            rs = new ResultSet(rs.isSucceed());
        rs.latency = System.currentTimeMillis() - start;
        logger.debug("[Done] execute batched prepared statment");
        return rs;
    }

    public void close() {
        txnClientProxy.close();
    }

    public void printMDTCStatus() {
        txnClientProxy.printStatus();
    }
}
