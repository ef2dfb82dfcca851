/*
 * Runs in memory: statements are printed to standard output and reported as succeeded, and the
 * isolation level is ignored. Prepared statements live in a local map, and a prepared call
 * substitutes its parameters into the stored text before printing it; batches throw.
 */
package mdtc.api.transaction.client;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import mdtc.api.transaction.data.IsolationLevel;

public class SimpleTxnClientProxy implements ITxnClientProxy {
    private final Map<String, String> statementMap;
    

    public SimpleTxnClientProxy() {
        this.statementMap = Maps.newConcurrentMap();
        initKVStore();
    }

    private void initKVStore() {
    }

    @Override
    public ResultSet executeStatement(String statetment) {
        System.out.println("Exeucte: " + statetment);
        return ResultSet.SUCCEED;
    }

    @Override
    public void setPrepareStatement(String name, String statement) {
        // put overwrites an earlier statement registered under the same name.
        statementMap.put(name, statement);
    }

    @Override
    public ResultSet executeOnePreparedStatement(IsolationLevel isolationLevel, TxnStatement statement) {
        String stmt = buildStatement(statement.name, statement.parameters);
        // An empty string comes only from an empty stored statement, which aborts instead of
        // printing.
        if (stmt.isEmpty()) {
            return ResultSet.ABORTED;
        }
        
        return executeStatement(stmt);
    }

    /**
     * Fills each '?' from left to right with String.valueOf of the next parameter and resumes the
     * search after the inserted text, so "a=? AND b=?" with [1, "x?"] gives "a=1 AND b=x?". Extra
     * parameters are ignored, unfilled '?' stay, and an unknown name throws.
     */
    private String buildStatement(String name, Object[] parameters) {
        String statement = statementMap.get(name);
        if (statement == null) {
            throw new RuntimeException("Prepared Statement " +name +" is not exsit.");
        }
        int from = 0;
        for (Object obj : parameters) {
            int at = statement.indexOf('?', from);
            if (at >= 0) {
                statement = statement.substring(0, at) + obj + statement.substring(at + 1);
                from = at + String.valueOf(obj).length();
            }
        }
        return statement;
    }

    @Override
    public void close() {
        // Do nothing.
    }

    @Override
    public ResultSet executeMultiPreparedStatements(IsolationLevel isolationLevel, List<TxnStatement> statements) {
        throw new RuntimeException("Not supported!");    }

    @Override
    public void printStatus() {
    }

}
