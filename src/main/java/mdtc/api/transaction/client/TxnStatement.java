/*
 * Holds one prepared-statement call: the registered name, values for its '?' placeholders in
 * order, the target column family and key, and whether TxnClientUtils sends it as a Read or an
 * Update.
 */
package mdtc.api.transaction.client;

public class TxnStatement {
    public final String name;
    public final Object[] parameters;
    public final String columnFamily;
    public final String key;
    public final boolean isRead;

    public TxnStatement(String name, String key, String columnFamily, Object[] parameters, boolean isRead) {
        this.name = name;
        this.key = key;
        this.columnFamily = columnFamily;
        this.parameters = parameters;
        this.isRead = isRead;
    }

    public String toString() {
        return (isRead ? "Read" : "Write") + " stmt:" + name + " cf:" + columnFamily + " key:" + key;
    }
}
