/*
 * Carries only a success flag and a latency that callers set. The row methods hold nothing: add
 * and addAll discard rows, isEmpty is always true and allRows returns a new empty list. ABORTED
 * and SUCCEED are shared instances returned by the proxies.
 */
package mdtc.api.transaction.client;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class ResultSet implements Serializable {
    public static final ResultSet ABORTED = new ResultSet(false);
    public static final ResultSet SUCCEED = new ResultSet(true);

    private final boolean isSucceed;

    /**
     * Public and mutable, so callers copy the shared instances before setting it.
     */
    public long latency;

    public ResultSet(boolean isSucceed) {
        this.isSucceed = isSucceed;
    }

    public boolean isSucceed() {
        return isSucceed;
    }

    public void add(Row row) {
        // Do nothing.
    }

    public void addAll(List<Row> rows) {
        // Do nothing.
    }

    public boolean isEmpty() {
        return true;
    }

    public Iterator<Row> iterator() {
        return null;
    }

    public List<Row> allRows() {
        return Lists.newArrayList();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.isSucceed ? "Succeed" : "Aborted");
        return sb.toString();
    }
}
