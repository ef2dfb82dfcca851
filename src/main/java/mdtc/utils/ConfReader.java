/*
 * Loads mdtc.conf, transactions.conf and system.conf into three Properties objects once, on the
 * first instance() call, and exposes typed lookups over them. Most numeric getters fall back to
 * fixed defaults when a key is missing or not a number, because valueOf throws
 * NumberFormatException on null too. Node lookups draw on all three sources. Node ids map to IPs
 * from mdtc.conf keys, and transactions map to comma-separated node ids. Coordinator and server
 * addresses come from system.conf as colon-separated triples, which are turned into NodeID values.
 */
package mdtc.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import mdtc.api.transaction.data.DID;
import mdtc.api.transaction.data.NodeID;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ConfReader {

    private static final Logger logger = LogManager.getLogger(ConfReader.class);
    /**
     * These paths are public and mutable, but only the constructor reads them, so any change must
     * come before the first instance() call.
     */
    public static String CONF_PATH = "conf" + File.separator + "mdtc.conf";
    public static String TRANSACTION_PATH = "conf" + File.separator + "transactions.conf";
    public static String SYS_CONF_PATH = "conf" + File.separator + "system.conf";
    private static ConfReader instance;
    private final Properties configuration;
    private final Properties tranProperties;
    private final Properties systemConfiguration;

    private ConfReader() {
        this.configuration = new Properties();
        // A load failure is only logged. The object is still built with empty properties, so
        // getters then return defaults or null.
        try (FileInputStream in = new FileInputStream(new File(CONF_PATH))) {
            configuration.load(in);
        } catch (IOException e) {
            logger.fatal("Failed to load configuration " + CONF_PATH);
            e.printStackTrace();
        }
        this.tranProperties = new Properties();
        try {
            File file = new File(TRANSACTION_PATH);
            // The transactions file is optional; without it getAllTransactionIds returns an empty
            // list.
            if (file.exists()) {
                try (FileInputStream in = new FileInputStream(file)) {
                    this.tranProperties.load(in);
                }
            } else {
                logger.warn("conf/transactions.conf can not be found.");
            }
        } catch (IOException e) {
            logger.fatal("Failed to load transactions configuration");
            e.printStackTrace();
        }
        this.systemConfiguration = new Properties();
        try (FileInputStream in = new FileInputStream(new File(SYS_CONF_PATH))) {
            this.systemConfiguration.load(in);
        } catch (IOException e) {
            logger.fatal("Failed to load system configuration " + SYS_CONF_PATH + " " + e.getMessage());
        }

    }

    /**
     * Builds the reader lazily on the first call; later calls reuse it and never reload the files.
     */
    public static ConfReader instance() {
        if (instance == null) {
            instance = new ConfReader();
        }
        return instance;
    }

    /**
     * A missing or non-numeric mdtc.transaction.interval yields 10.
     */
    public long getTransactionGenerateInterval() {
        String value = configuration.getProperty("mdtc.transaction.interval");
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            logger.error("Wrong transaction invterval configuration: " + value);
            return 10L;
        }
    }

    public long getTransactionRoundInterval() {
        String value = this.configuration.getProperty("mdtc.transaction.round.interval");
        try {
            return Long.valueOf(value).longValue();
        } catch (NumberFormatException e) {
        }
        // Reached only after a parse failure, giving a default of 10000.
        logger.error("Wrong transaction invterval configuration: " + value);
        return 10000;
    }

    public int getNumTransactionPerRound() {
        String value = this.configuration.getProperty("mdtc.transaction.number");
        try {
            return Integer.valueOf(value).intValue();
        } catch (NumberFormatException e) {
        }
        // Defaults to 10 transactions per round on a missing or bad value.
        logger.error("Wrong transaction invterval configuration: " + value);
        return 10;
    }

    public String getCoordinatorIP() {
        return this.configuration.getProperty("mdtc.coordinator");
    }

    public int numAllNodes() {
        // Unlike the other numeric getters, this one has no default: a missing or bad value throws
        // NumberFormatException to the caller.
        return Integer.parseInt(this.configuration.getProperty("mdtc.allnodes"));
    }

    public String getLocalIP() {
        return this.configuration.getProperty("mdtc.server.ip");
    }

    public String getStorageName() {
        return this.configuration.getProperty("mdtc.storage");
    }

    /**
     * Collects every key with the "mdtc.node." prefix and maps the suffix to its value, so
     * "mdtc.node.2" yields key "2".
     */
    public Map<String, String> getIdNodeIPMap() {
        Map<String, String> idIPMap = Maps.newHashMap();
        for (Map.Entry<Object, Object> entry : this.configuration.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (key.startsWith("mdtc.node.")) {
                String id = key.substring("mdtc.node.".length());
                String ip = String.valueOf(entry.getValue());
                idIPMap.put(id, ip);
            }
        }
        return idIPMap;
    }

    public List<String> getSortedNodeIds() {
        // Ids sort as strings, so "10" comes before "2". Each id is also printed to standard
        // output.
        List<String> ids = Lists.newArrayList(getIdNodeIPMap().keySet());
        Collections.sort(ids);
        for (String id : ids) {
            System.out.println("id: " + id);
        }
        return ids;
    }

    public List<Integer> getAllTransactionIds() {
        List<Integer> transactions = Lists.newArrayList();
        for (Object obj : tranProperties.keySet()) {
            // Every key in transactions.conf must parse as an integer or this throws. The list is
            // then sorted numerically.
            Integer intValue = Integer.parseInt(String.valueOf(obj));
            transactions.add(intValue);
        }
        Collections.sort(transactions);
        return transactions;
    }

    public String getFirstNode(Integer tranId) {
        Map<String, String> idNodeMap = getIdNodeIPMap();
        String str = tranProperties.getProperty(String.valueOf(tranId));
        // The value is a comma-separated list of node ids, and only the first is resolved through
        // the node map, giving null if that id is not configured. The transaction id must exist in
        // transactions.conf; otherwise str is null and split throws.
        String[] ids = str.split(",");
        return idNodeMap.get(ids[0]);
    }

    public String getTransactionNodeIds(Integer tranId) {
        return this.tranProperties.getProperty(String.valueOf(tranId));
    }

    public long getTransactionWait() {
        String value = this.configuration.getProperty("mdtc.transaction.wait");
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            return 5L;
        }
    }

    public int getNumRounds() {
        String value = this.configuration.getProperty("mdtc.transaction.round.number");
        try {
            return Integer.valueOf(value).intValue();
        } catch (NumberFormatException e) {
            return 10;
        }
    }

    /**
     * View length and execution delay come from system.conf, not mdtc.conf, with defaults of 10
     * and 20.
     */
    public int getViewLength() {
        String length = this.systemConfiguration.getProperty("mdtc.view.length");
        try {
            return Integer.valueOf(length).intValue();
        } catch (NumberFormatException e) {
            return 10;
        }
    }

    public int getTransactionExecutionDelay() {
        String length = this.systemConfiguration.getProperty("mdtc.transaction.execution.delay");
        try {
            return Integer.valueOf(length).intValue();
        } catch (NumberFormatException e) {
            return 20;
        }
    }

    /**
     * Port defaults are 8001 for the server here and 8000 for the coordinator below.
     */
    public int getServerPort() {
        String length = this.configuration.getProperty("mdtc.server.port");
        try {
            return Integer.valueOf(length).intValue();
        } catch (NumberFormatException e) {
            return 8001;
        }
    }

    public int getCoordinatorPort() {
        String length = this.configuration.getProperty("mdtc.coordinator.port");
        try {
            return Integer.valueOf(length).intValue();
        } catch (NumberFormatException e) {
            return 8000;
        }
    }

    public DID getDatacenterID() {
        String length = this.configuration.getProperty("mdtc.datacenter.id");
        try {
            int id = Integer.valueOf(length).intValue();
            DID did = new DID(id);
            return did;
        } catch (NumberFormatException e) {
        }
        // A missing or non-numeric datacenter id falls back to DID(0).
        return new DID(0);
    }

    public NodeID getCoordinatorID() {
        // Built from mdtc.coordinator.index, mdtc.coordinator and the coordinator port, in that
        // order.
        return new NodeID(getCoordinatorIndex(), getCoordinatorIP(), getCoordinatorPort());
    }

    private String getCoordinatorIndex() {
        return this.configuration.getProperty("mdtc.coordinator.index");
    }

    public NodeID getLocalID() {
        // Same shape as getCoordinatorID, but from the mdtc.server.* keys.
        return new NodeID(getLocalIndex(), getLocalIP(), getServerPort());
    }

    private String getLocalIndex() {
        return this.configuration.getProperty("mdtc.server.index");
    }

    public Set<NodeID> getRemoteCoordinatorIDs() {
        Set<NodeID> ids = Sets.newHashSet();
        for (Map.Entry<Object, Object> entry : this.systemConfiguration.entrySet()) {
            if (String.valueOf(entry.getKey()).startsWith("mdtc.coordinator.address")) {
                String addr = String.valueOf(entry.getValue());
                // Values are split on ":" into three parts, passed as index, IP and port in the
                // same order as getCoordinatorID. The third part must be an integer.
                String[] ipAndPort = addr.split(":");
                NodeID remoteID = new NodeID(ipAndPort[0], ipAndPort[1], Integer.parseInt(ipAndPort[2]));
                // Drops this node's own coordinator, and the set keeps only one of any equal
                // entries.
                if (!getCoordinatorID().equals(remoteID)) {
                    ids.add(remoteID);
                }
            }
        }
        return ids;
    }

    public List<NodeID> getAllServerIDs() {
        List<NodeID> ids = Lists.newArrayList();
        for (Map.Entry<Object, Object> entry : this.systemConfiguration.entrySet()) {
            if (String.valueOf(entry.getKey()).startsWith("mdtc.server.address")) {
                String addr = String.valueOf(entry.getValue());
                String[] ipAndPort = addr.split(":");
                NodeID remoteID = new NodeID(ipAndPort[0], ipAndPort[1], Integer.parseInt(ipAndPort[2]));
                // Unlike getRemoteCoordinatorIDs, no matching entry is excluded or merged here.
                ids.add(remoteID);
            }
        }
        return ids;
    }

    public List<NodeID> getReplicas(NodeID id) {
        List<NodeID> allServers = getAllServerIDs();
        List<NodeID> replicas = Lists.newArrayList();
        for (NodeID serverID : allServers) {
            // Keeps each configured server for which id.isReplicaOf returns true, in the order the
            // Properties entries iterate.
            if (id.isReplicaOf(serverID)) {
                replicas.add(serverID);
            }
        }
        return replicas;
    }
}
