/*
 * Writes a text file of random transactions: a header of "#" lines, then one line per transaction
 * of the form index=key,op;key,op. Each transaction takes 1 to maxItemsPerTransaction distinct
 * keys from 0 to maxKeyRange-1 by shuffling the key list and reading its prefix. It pairs those
 * keys with operations cycled from the shuffled operation list. main writes two transactions of
 * one or two items each, using Create and Read, to conf/alltransactions.txt.
 */
package mdtc.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Set;

import mdtc.api.transaction.data.TransactionRequest.Operation;
import mdtc.conf.ConfHandler;
import mdtc.impl.APIFactory;

import org.apache.commons.io.FileUtils;

public class TransactionsGenerator {
  public static void generateRandomTransactions(File outputFile, int maxKeyRange, int maxItemsPerTransaction, Set<Operation> operations, int numTransactions) throws IOException {


    // Files.append adds to any existing content, which is why main deletes the file first.
    Files.append("##\n", outputFile, Charset.defaultCharset());
    Files.append("# This file contains all transactions as per transaction execution order and item.\n" +
                "# Generated on " + new Date() + "\n", outputFile, Charset.defaultCharset());
    Files.append("##\n", outputFile, Charset.defaultCharset());

    List<Integer> allKeys = calcKeys(maxKeyRange);
    List<Operation> operationList = Lists.newArrayList(operations);

    for (int tranIndex = 0; tranIndex < numTransactions; tranIndex++) {
      StringBuilder sb = new StringBuilder();

      Collections.shuffle(allKeys);
      Collections.shuffle(operationList);

      // numItems must not exceed maxKeyRange, otherwise allKeys.get(i) goes past the end of the
      // key list and throws.
      int numItems = randInt(1, maxItemsPerTransaction);
      for (int i = 0; i < numItems; i++) {
        int key = allKeys.get(i);

        // Operations repeat once the keys outnumber them: with the list shuffled to [Read, Create]
        // and 3 items, the line could be "0=7,Read;2,Create;5,Read".
        Operation operation = operationList.get(i%operationList.size());
        if (i != 0) sb.append(";");
        sb.append(key).append(",").append(operation);
      }


      String transaction = tranIndex + "=" + sb.toString() + "\n";
      Files.append(transaction, outputFile, Charset.defaultCharset());
    }

  }

  private static List<Integer> calcKeys(int maxKeyRange) {
    List<Integer> keys = Lists.newArrayList();
    for (int i = 0; i < maxKeyRange; i++) {
      keys.add(i);
    }
    return keys;
  }

  /**
   * Both ends are inclusive: min 1 and max 2 give nextInt(2), which is 0 or 1, plus 1, so the
   * result is 1 or 2.
   */
  public static int randInt(int min, int max) {

    // NOTE: Usually this should be a field rather than a method
    // variable so that it is not re-seeded every call.
    Random rand = new Random();

    // nextInt is normally exclusive of the top value,
    // so add 1 to make it inclusive
    return rand.nextInt((max - min) + 1) + min;
  }

  public static void main(String args[]) throws IOException {
    ConfHandler.setConfPath(args);
    File file = new File("conf/alltransactions.txt");
    Files.createParentDirs(file);
    if (file.exists()) {
      FileUtils.forceDelete(file);
    }

    // At most two items per transaction and two transactions in total; Create and Read are the
    // only operations used.
    TransactionsGenerator.generateRandomTransactions(file, APIFactory.getMaxKeyRange(), 2, Sets.newHashSet(Operation.Create, Operation.Read), 2);
  }
}
