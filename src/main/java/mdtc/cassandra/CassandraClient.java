/*
 * Runs single-key reads and writes of a transaction item against a Cassandra table of id/value
 * pairs. The constructor connects to the local node and keyspace given by APIFactory and prepares
 * one statement per operation on the configured column family. execute(TItem) dispatches on the
 * item's operation to a helper that binds the matching statement, then returns a copy of the item
 * carrying the result. Writes are sent asynchronously, and close must follow all other use.
 */
package mdtc.cassandra;

import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;

import java.util.List;

import mdtc.api.transaction.client.ResultSet;
import mdtc.api.transaction.data.TItem;
import mdtc.impl.APIFactory;

public class CassandraClient implements ICassandraClient {
    private final Cluster cluster;
    private final Session session;

    /**
     * Prepared once in the constructor and reused; each call wraps one in a fresh BoundStatement.
     */
    private final PreparedStatement pInsertStatement;
    private final PreparedStatement pUpdateStatement;
    private final PreparedStatement pDeleteStatement;
    private final PreparedStatement pReadStatement;

    public CassandraClient() {
        // The local node's IP is the driver's single contact point.
        cluster = Cluster.builder().addContactPoint(APIFactory.getLocalNodeID().ip).build();

        // Binding the session to the keyspace lets the CQL below name the column family without a
        // prefix.
        session = cluster.connect(APIFactory.getKeySpace());

        pInsertStatement = session.prepare(new StringBuilder().append("INSERT INTO ").append(APIFactory.getColumnFamily())
                .append("(id, value) ")
                .append("VALUES (?, ?)").toString());

        pUpdateStatement = session.prepare("UPDATE " + APIFactory.getColumnFamily()
                                + " set value = ? WHERE id =?");
        pDeleteStatement = session.prepare("DELETE FROM  " +  APIFactory.getColumnFamily() + " WHERE id = ?");
        pReadStatement = session.prepare( "SELECT * FROM " + APIFactory.getColumnFamily() + "  WHERE id = ?");


    }

    @Override
    public void close() {
        // Closing the cluster also closes its session, so no statement can run afterwards.
        cluster.close();
    }

    @Override
    public TItem execute(TItem item) {
        // Read stores a string result and the writes store Boolean.TRUE.
        switch (item.operation) {
            case Read:
                return new TItem.Builder(item).setResult(read(item.getKey())).build();
            case Create:
                return new TItem.Builder(item).setResult(insert(item.getKey(), item.getStatement())).build();
            case Update:
                return new TItem.Builder(item).setResult(update(item.getKey(), item.getStatement())).build();
            case Delete:
                return new TItem.Builder(item).setResult(delete(item.getKey())).build();
            default:
                break;
        }
        // Reached only for operation values other than the four handled above.
        return new TItem.Builder(item).setResult(Boolean.FALSE).build();  // Unsupported operation
    }

    private String read(String key) {
        BoundStatement statement = new BoundStatement(pReadStatement);
        List<Row> results = session.execute(statement.bind(key)).all();
        // An absent row and a stored empty value both read as "".
        if (results.size() == 0) {
            return "";
        } else if (results.size() == 1) {
            Row row = results.get(0);
            return row.getString("value");
        } else {
            throw new RuntimeException("More than one records read for key " + key + " from Cassandar.");
        }
    }


    private Boolean insert(String key, String value) {
        BoundStatement statement = new BoundStatement(pInsertStatement);
        // executeAsync does not wait, so TRUE means only that the request was sent; a server-side
        // failure never reaches the caller.
        session.executeAsync(statement.bind(key, value));  // Skip results
        return Boolean.TRUE;
    }

    private Boolean update(String key, String value) {
        BoundStatement statement = new BoundStatement(pUpdateStatement);
        // The update statement takes the new value first, then the id
        session.executeAsync(statement.bind(value, key));  // Skip results
        return Boolean.TRUE;
    }

    private Boolean delete(String key) {
        BoundStatement statement = new BoundStatement(pDeleteStatement);
        session.executeAsync(statement.bind(key));  // Skip results
        return Boolean.TRUE;
    }

    /**
     * Raw CQL is rejected, so callers must go through execute(TItem).
     */
    @Override
    public ResultSet execute(String cql) {
        throw new RuntimeException("Not supported!");
    }

    @Override
    public void prepare(String cql) {
        throw new RuntimeException("Not supported!");
    }
}
