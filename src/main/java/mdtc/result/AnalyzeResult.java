/*
 * Reads output/logs/MDTC.log, groups the transaction ids logged under each round header, and
 * scores how consistently every round produced the same id at each position. A line ending in
 * "START round 1" marks a new test. analyze then flushes the previous test's rounds through
 * printResultPerRound, which prints them and appends them to output/logs/result.log. It also
 * scores them with calcPercentage and adds the score to the shared total. After the last line the
 * final test is flushed, and the average over all tests is written.
 */
package mdtc.result;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AnalyzeResult {

    /**
     * Sum of the per-test percentages; it is static and never reset within the JVM.
     */
    private static Double total = 0d;
    private static final File resultFile= new File("output/logs/result.log");

    public static void analyze() throws Exception {
        final File file = new File("output/logs/MDTC.log");
        // Refuses to run when result.log already exists, so results are never appended onto an
        // earlier run's file.
        if (resultFile.exists()) {
            throw new Exception("File " + resultFile.getParent() + " should not be exist before analyze!");
        }
        resultFile.createNewFile();
        final List<String> lines = Files.readLines(file, Charset.defaultCharset());
        final Map<Integer, List<Integer>> resultPerRound = Maps.newHashMap();
        int currentRound = -1;
        int currentTest = -1;
        for (String line : lines) {
            if (line.endsWith("START round 1")) {
                // Tests are numbered from 1. The first header moves -1 to 0 with nothing to flush,
                // and each later header flushes the previous test under the incremented number.
                currentTest++;
                if (!resultPerRound.isEmpty()) {
                    printResultPerRound(currentTest, resultPerRound);
                    resultPerRound.clear();
                }
            }
            if (line.contains("START round")) {
                // Skips the 11 characters of "START round" plus the space, then makes the round
                // zero-based: "START round 3" becomes key 2.
                final Integer round = Integer.valueOf(line.substring(line.indexOf("START round") + 12).trim()) - 1;
                currentRound = round;
                resultPerRound.put(round, new ArrayList<Integer>());
            } else if (line.contains("[Transaction")) {
                // Takes the text between "[Transaction" (12 characters) and the first "]" in the
                // line. A round header must come before it, or get(currentRound) returns null.
                final Integer tranId = Integer.valueOf(line.substring(line.indexOf("[Transaction") + 12, line.indexOf("]")).trim());
                resultPerRound.get(currentRound).add(tranId);
            }
        }
        // currentTest now equals the number of tests, which is the divisor for the average.
        currentTest ++;
        printResultPerRound(currentTest, resultPerRound);
        final String totalMsg = "Total average - : " + total / (double) currentTest + "%";
        System.out.println(totalMsg);
        Files.append(totalMsg + "\n", resultFile, Charset.defaultCharset());
    }

    private static void printResultPerRound(int currentTest, Map<Integer, List<Integer>> resultPerRound) throws IOException {
        final String startMsg = "-------------------Calculate result for test " + currentTest + "----------------------";
        Files.append(startMsg + "\n", resultFile, Charset.defaultCharset());
        System.out.println();
        print(resultPerRound);
        final Double percentageresult = calcPercentage(resultPerRound);
        total = total + percentageresult;
        final String resultMsg = "Test - " + currentTest + " Result - " + percentageresult + "%";
        System.out.println(resultMsg);
        Files.append(resultMsg + "\n", resultFile, Charset.defaultCharset());
    }


    private static Double calcPercentage(Map<Integer, List<Integer>> map) {
        final List<List<Integer>> list = Lists.newArrayList();
        // The position count comes from the first round listed. Every round needs at least that
        // many ids, and an empty map makes get(0) throw.
        final int numPerRound = Lists.newArrayList(map.values()).get(0).size();
        for (int i = 0; i < numPerRound; i ++) {
            final List<Integer> values = Lists.newArrayList();
            for (Map.Entry<Integer, List<Integer>> entry : map.entrySet()) {
                final Integer value = entry.getValue().get(i);
                values.add(value);
            }
            list.add(values);
        }
        int numDiffs = 0;
        for (List<Integer> value : list) {
            // Example: with 3 rounds of 2 ids, the columns [5,5,7] and [4,4,4] give 1 + 0 = 1
            // difference, so the score is 100*(6-1)/6 = 83.33%.
            numDiffs += calcNumDiff(value);
        }
        final int allTransactionNum = map.keySet().size() * numPerRound;
        return (100d * (allTransactionNum - numDiffs)) / allTransactionNum;
    }

    private static int calcNumDiff(List<Integer> result) {
        final Map<Integer, Integer> map = Maps.newHashMap();
        for (Integer value : result) {
            final Integer current = map.get(value);
            if (current == null) {
                map.put(value, 1);
            } else {
                map.put(value, current + 1);
            }
        }
        final  List<Integer> values = Lists.newArrayList(map.values());
        Collections.sort(values);
        // Returns the number of distinct values minus one, so a column where all rounds agree
        // counts 0.
        return values.size() - 1;
    }

    private static void print(Map<Integer, List<Integer>> map) throws IOException {
        for (Map.Entry<Integer, List<Integer>> entry : map.entrySet()) {
            final String roundMsg = "Round " + entry.getKey() + " - " + entry.getValue();
            System.out.println(roundMsg);
            Files.append(roundMsg + "\n", resultFile, Charset.defaultCharset());
        }
    }

    public static void main(String[] args) throws Exception {
        analyze();
    }
}
