/*
 * Reads benchmark results back from Cassandra and prints one summed line per test configuration.
 * readResults connects to the given contact point and walks every combination of assumed round
 * trip, view length, transaction type and client count. For each combination it queries the result
 * table for matching rows, sums their throughput and transaction counts, and turns the sums into a
 * ResultData. printPerTxnType takes such a list and regroups it by transaction type and total
 * delay for a side-by-side printout.
 */
package mdtc.result;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class ResultReader {

    public static void readResults(String contactPoint){
        Cluster cluster = Cluster.builder().addContactPoint(contactPoint).build();
        // All queries run against the mdtc_tpcc keyspace, and the cluster is closed once the sweep
        // finishes.
        Session session = cluster.connect("mdtc_tpcc");
        // Locale.ROOT fixes the decimal separator to a dot, so Float.parseFloat can read the
        // formatted string back. The pattern has no grouping separator and keeps at most two
        // fraction digits.
        DecimalFormat df = new DecimalFormat("###.##", DecimalFormatSymbols.getInstance(Locale.ROOT));

        List<Integer> assumedRoundTrip = Lists.newArrayList(300, 150);
        List<Integer> viewLengths = Lists.newArrayList(5, 10,20, 50);
        List<Integer> txnTypes = Lists.newArrayList(0,1,2,3);
        List<Integer> numClients = Lists.newArrayList(1, 10,20, 30, 50, 100);
        List<ResultData> allData = Lists.newArrayList();
        // The four nested loops run 2 x 4 x 4 x 6 = 192 queries, one per configuration.
        for(int rt : assumedRoundTrip) {
            for (int viewLength : viewLengths) {
                for (int txnType : txnTypes) {
                    for (int numClient : numClients) {
                        // This is integer division: 300/20 gives 15, but 150/20 gives 7. The query
                        // therefore matches only rows whose exe_delay equals the truncated
                        // quotient.
                        int delay = rt/viewLength;
                        // ALLOW FILTERING lets Cassandra run a query that filters on these columns
                        // even when they do not form a key restriction.
                        String cql = "select * from result where view_length="+viewLength+" and exe_delay="+delay+
                                " and type="+txnType+" and num_clients="+ numClient + " Allow filtering";

                        ResultSet rs = session.execute(cql);
                        List<Row> rows = rs.all();

                        // Several rows can match one configuration, and their throughputs and
                        // counts are summed rather than averaged.
                        double throughput = 0;
                        int succeedTxns = 0;
                        int abortedTxns = 0;
                        for(Row row : rows){
                            throughput += row.getDouble("throughput");
                            succeedTxns += row.getInt("succeed_txns");
                            abortedTxns += row.getInt("aborted_txns");
                        }

                        // For example, a summed throughput of 123.456 formats as "123.46" and
                        // parses to 123.46f.
                        float throughputFloat = Float.parseFloat(df.format(throughput));
                        // If no row matches, both counts are zero and the float division yields
                        // NaN instead of throwing.
                        float abortRate =  (float)abortedTxns/(succeedTxns+abortedTxns);
                        ResultData rd = new ResultData(viewLength, delay, txnType, numClient, abortRate, throughputFloat);
                        allData.add(rd);
                        System.out.println(rd);
                    }
                }
            }
        }
        cluster.close();
    }

    private static void printPerTxnType(List<ResultData> allData) {
        System.out.println("################# aggregated result per txn type ###################");
        // The TreeMaps keep both the transaction types and the delay totals in ascending order
        // when printed.
        TreeMap<Integer, TreeMap<Integer, List<ResultData>>> map = Maps.newTreeMap();
        for(ResultData data : allData){
            if(map.get(data.txnType) ==  null){
                TreeMap<Integer, List<ResultData>> tempMap = Maps.newTreeMap();
                map.put(data.txnType, tempMap);
            }
            TreeMap<Integer, List<ResultData>> mapPerType = map.get(data.txnType);

            // The total delay is view length times delay count. Because 150/20 truncates to 7 and
            // 20 x 7 = 140, the value 140 is mapped back to 150 so that run stays in the 150
            // group. Every other pair in the sweep multiplies back exactly, for example 50 x 6 =
            // 300 and 10 x 15 = 150.
            int txnTotal = (data.viewLength * data.delay) == 140 ? 150: data.viewLength * data.delay;
            if(mapPerType.get(txnTotal) == null){
                List<ResultData> list = Lists.newArrayList();
                mapPerType.put(txnTotal, list);
            }
            mapPerType.get(txnTotal).add(data);
        }

        for(Map.Entry<Integer, TreeMap<Integer, List<ResultData>>> entry : map.entrySet()){
                System.out.println("TxnType="+ entry.getKey());
                for(Map.Entry<Integer, List<ResultData>> subEntry : entry.getValue().entrySet()){
                    System.out.println(" TxnTotalDelay="+ subEntry.getKey());
                    List<ResultData> dataLists = subEntry.getValue();
                    // Sorts by view length, then by client count. Subtraction works here because
                    // both values are small positive ints.
                    Collections.sort(dataLists, new Comparator<ResultData>() {
                        @Override
                        public int compare(ResultData o1, ResultData o2) {
                            int viewlength = o1.viewLength - o2.viewLength;
                            return viewlength == 0 ? (o1.numClient - o2.numClient) : viewlength;
                        }
                    });
                    StringBuilder tsb = new StringBuilder();
                    StringBuilder asb = new StringBuilder();
                    for(ResultData rd : dataLists){
                        tsb.append("v"+rd.viewLength + "c" + rd.numClient);
                        tsb.append("->");
                        tsb.append(rd.througthput);
                        tsb.append(", ");

                        asb.append("v"+rd.viewLength + "c" + rd.numClient);
                        asb.append("->");
                        asb.append(rd.abortRate);
                        asb.append(", ");
                    }

                    System.out.println("  Througthput: " + tsb.toString());
                    System.out.println("  AbortRate: " + asb.toString());
                }
        }
    }

    /**
     * Holds one configuration with its summed throughput. abortRate stores the fraction times 100
     * as text, so 0.05 becomes "5.0" and toString adds a percent sign.
     */
    static class ResultData{
        final int viewLength, delay, txnType,numClient;
        final String abortRate;
        final float througthput;

        public ResultData(int viewLength, int delay, int txnType, int numClient, float abortRate, float througthput) {
            this.viewLength = viewLength;
            this.delay = delay;
            this.txnType = txnType;
            this.numClient = numClient;
            this.abortRate = String.valueOf(abortRate*100);
            this.througthput = througthput;
        }

        @Override
        public String toString() {
            return "v"+viewLength +
                ",d" + delay +
                ",t" + txnType +
                ",c" + numClient +
                " --> througthput=" +  througthput +
                " txn/s, abortRate=" + abortRate +
                "%";
        }
    }

    public static void main(String[] args) {
        // The first argument is the Cassandra contact point, and no other arguments are read.
        readResults(args[0]);
    }
}
