/*
 * Loads transaction-generation and evaluation settings from a properties file once, when the
 * shared reader is first requested, and exposes them through typed getters. Each numeric getter
 * parses its property and falls back to a fixed default when the key is absent or not a number. A
 * missing key gives null, and parsing null throws NumberFormatException, which each numeric getter
 * catches. Four public static fields act as overrides for their getters: while a field holds -1
 * the file value is used, otherwise the field's value wins.
 */
package mdtc.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class TranConfReader {
  public enum EvaluationType {
    MDTC,
    TwoPL,
    OCC,
  }

  private static final Logger logger = LogManager.getLogger(TranConfReader.class);
  /**
   * Read only by the constructor, so it must be changed before the first call to instance() to
   * have any effect.
   */
  public static String CONF_PATH = "conf" + File.separator + "transactions.conf";
  private static TranConfReader instance;

  private final Properties properties = new Properties();
  /**
   * Override values where -1 means unset; unlike the file contents, they are read on every getter
   * call and so can be changed at any time.
   */
  public static int DELAY = -1;
  public static int TXN_TYPE = -1;
  public static int NUM_CLIENTS = -1;
  public static int EVA_TYPE = -1;

  /**
   * A missing file or a failed read leaves the properties empty, so every getter then returns its
   * default or false instead of failing.
   */
  private TranConfReader() {
    try {
      File file = new File(CONF_PATH);
      if (file.exists()) {
        try (FileInputStream in = new FileInputStream(file)) {
          properties.load(in);
        }
      } else {
        logger.warn("conf/transactions.conf can not be found.");
      }
    } catch (IOException e) {
      logger.fatal("Failed to load transactions configuration");
      e.printStackTrace();
    }
  }

  /**
   * Creates the reader on first use and returns that same object on every later call.
   */
  public static TranConfReader instance() {
    if (instance == null) {
      instance = new TranConfReader();
    }
    return instance;
  }

  /**
   * Unlike the other numeric getters, this one logs a bad or missing value before returning its
   * default of 10.
   */
  public long getTransactionGenerateInterval() {
    String value = properties.getProperty("mdtc.transaction.interval");
    try {
      return Long.valueOf(value);
    } catch (NumberFormatException e) {
      logger.error("Wrong transaction invterval configuration: " + value);
      return 10;
    }
  }

  public int getTransactionExecutionDelay() {
    if (DELAY == -1) {
      String value = properties.getProperty("mdtc.transaction.execution.delay");
      try {
        return Integer.valueOf(value);
      } catch (NumberFormatException e) {
        return 20;
      }
    } else {
      return DELAY;
    }
  }

  public long getTransactionAbortTime() {
    String value = properties.getProperty("mdtc.transaction.abort.time");
    try {
      // Parsed as an int and then widened to long, so a value outside the int range falls back to
      // the default of 500.
      return Integer.valueOf(value);
    } catch (NumberFormatException e) {
      return 500;
    }
  }
  
  public long getMajorityVoteAbortTime() {
    String value = properties.getProperty("mdtc.majorityvote.abort.time");
    try {
      return Integer.valueOf(value);
    } catch (NumberFormatException e) {
      return 500;
    }
  }

  public String getTransactionSimulationFile() {
    return properties.getProperty("mdtc.transaction.file");
  }

  /**
   * True only for the text true in any letter case; a missing key or any other text gives false.
   */
  public boolean isUseEmbeddedTxnClientProxy() {
    String embeddedTxnClient = properties.getProperty("mdtc.transaction.embeddedTxnClient");
    return embeddedTxnClient != null && embeddedTxnClient.equalsIgnoreCase("true");
  }

  /**
   * Empty or unknown text in the file maps to MDTC, as does an EVA_TYPE outside 0 to 2; for
   * example, EVA_TYPE 1 returns TwoPL whatever the file says.
   */
  public EvaluationType getEvaluationType() {
    if (EVA_TYPE == -1) {
      String type = properties.getProperty("mdtc.transaction.evaluation.type");
      if (type == null || type.isEmpty()) {
        return EvaluationType.MDTC;
      }

      if (type.equalsIgnoreCase("mdtc")) {
        return EvaluationType.MDTC;
      } else if (type.equalsIgnoreCase("2pl")) {
        return EvaluationType.TwoPL;
      } else if (type.equalsIgnoreCase("occ")) {
        return EvaluationType.OCC;
      } else {
        return EvaluationType.MDTC;
      }
    } else {
      switch (EVA_TYPE) {
        case 0:
          return EvaluationType.MDTC;
        case 1:
          return EvaluationType.TwoPL;
        case 2:
          return EvaluationType.OCC;
        default:
          return EvaluationType.MDTC;
      }
    }
  }

  public int getTxnType() {
    if (TXN_TYPE == -1) {
      String type = properties.getProperty("mdtc.transaction.type");
      try {
        return Integer.valueOf(type);
      } catch (NumberFormatException e) {
        return 2;
      }
    } else {
      return TXN_TYPE;
    }
  }

  public int getNumClients() {
    if (NUM_CLIENTS == -1) {
      String value = properties.getProperty("mdtc.transaction.numClients");
      try {
        return Integer.valueOf(value);
      } catch (NumberFormatException e) {
        return 2;
      }
    } else {
      return NUM_CLIENTS;
    }
  }

  public boolean isBenchmarkCassandra() {
    String benchmarkCasssandra = properties.getProperty("mdtc.transaction.BenchmarkCassandra");
    return benchmarkCasssandra != null && benchmarkCasssandra.equalsIgnoreCase("true");
  }

  public int getTxnTimeout() {
    String value = properties.getProperty("mdtc.transaction.timeout");
    try {
      return Integer.valueOf(value);
    } catch (NumberFormatException e) {
      return 400;
    }
  }

  public boolean isTestNoConflictWrite() {
    String noConflictWrite = properties.getProperty("mdtc.transaction.noConflictWrite");
    return noConflictWrite != null && noConflictWrite.equalsIgnoreCase("true");
  }
}
