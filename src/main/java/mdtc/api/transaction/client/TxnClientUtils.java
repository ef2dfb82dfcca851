package mdtc.api.transaction.client;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.data.TItem;
import mdtc.api.transaction.data.TransactionRequest;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Converter to construct the transaction client to txn server data transfer model.
 *
 */
public class TxnClientUtils {
    private final static Logger logger = LogManager.getLogger(TxnClientUtils.class);

    /**
     * Build a list of tItem by the list of client side txn statements.
     * @param preparedStatementMap
     * @param statements
     * @param receiver
     * @return
     */
    public static List<TItem> buildItems(Map<String, String> preparedStatementMap, List<TxnStatement> statements,
            NodeID receiver) {
        List<TItem> items = Lists.newArrayList();
        for (TxnStatement statement : statements) {
            items.add(buildItem(preparedStatementMap, statement, receiver));
        }
        return items;
    }

    /**
     * Build a TItem by the client side statement.
     * 
     * @param preparedStatementMap
     * @param statement
     * @param receiver
     * @return
     */
    public static TItem buildItem(Map<String, String> preparedStatementMap, TxnStatement statement, NodeID receiver) {
        // The name must have been registered in the map. An unknown name leaves cql null, and the
        // loop below then fails.
        String cql = preparedStatementMap.get(statement.name);
        int from = 0;
        for (Object obj : statement.parameters) {
            // String literals are quoted, with embedded quotes doubled
            String value = obj instanceof String ? "'" + String.valueOf(obj).replace("'", "''") + "'"
                    : String.valueOf(obj);
            // Each value fills the next placeholder after the values already filled in
            int at = cql.indexOf('?', from);
            if (at >= 0) {
                cql = cql.substring(0, at) + value + cql.substring(at + 1);
                from = at + value.length();
            }
        }

        // The keyspace is always "tpcc". The operation comes only from isRead, so writes are
        // always sent as Update whatever the CQL verb.
        return new TItem.Builder("tpcc", statement.columnFamily, getOperaction(statement))
                .setStatement(cql)
                .setNode(receiver).setKey(statement.key).build();
    }

    private static TransactionRequest.Operation getOperaction(TxnStatement statement) {
        return statement.isRead ? TransactionRequest.Operation.Read : TransactionRequest.Operation.Update;
    }

    private static TransactionRequest.Operation getOperaction(String cql) {
        if (cql.toUpperCase().startsWith("SELECT")) {
            return TransactionRequest.Operation.Read;
        } else if (cql.toUpperCase().startsWith("UPDATE")) {
            return TransactionRequest.Operation.Update;
        } else if (cql.toUpperCase().startsWith("DELETE")) {
            return TransactionRequest.Operation.Delete;
        } else if (cql.toUpperCase().startsWith("INSERT")) {
            return TransactionRequest.Operation.Create;
        } else {
            throw new RuntimeException("Unreconginzed operation from CQL: " + cql);
        }
    }
}
