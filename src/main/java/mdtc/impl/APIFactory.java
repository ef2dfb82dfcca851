/*
 * Acts as a static entry point that chooses concrete proxy and client implementations and forwards
 * configuration queries to the shared system, node and transaction configuration readers. Proxy
 * choice rests on two settings that are read on each call: whether the storage name is cassandra,
 * and whether the configured HTTP client is a NettyClientTool. The evaluation type and several
 * transaction flags further decide which coordinator ID and which transaction client proxy are
 * returned. Nothing is cached here, so each call sees the readers' current values, including
 * TranConfReader's static overrides.
 */
package mdtc.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import mdtc.api.http.IHTTPClient;
import mdtc.api.transaction.client.CassandraTxnClientProxy;
import mdtc.api.transaction.client.EmbeddedTwoPLTxnClientProxy;
import mdtc.api.transaction.client.EmbeddedTxnClientProxy;
import mdtc.api.transaction.client.ITxnClientProxy;
import mdtc.api.transaction.client.MDTCTxnClientProxy;
import mdtc.api.transaction.client.SimpleTxnClientProxy;
import mdtc.api.transaction.data.IsolationLevel;
import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.roles.INode;
import mdtc.cassandra.CassandraTPCCClient;
import mdtc.cassandra.ICassandraClient;
import mdtc.conf.NodeConfReader;
import mdtc.conf.SystemConfReader;
import mdtc.conf.TranConfReader;
import mdtc.impl.coodinator.HTTPCoordinatorProxy;
import mdtc.impl.coodinator.NettyCoordinatorOrResolverProxy;
import mdtc.impl.proxy.INodeProxy;
import mdtc.impl.resolver.HTTPTxnResolverProxy;
import mdtc.impl.server.CassandraServerProxy;
import mdtc.impl.server.HTTPServerProxy;
import mdtc.impl.server.NettyCassandraServerProxy;
import mdtc.impl.server.NettyServerProxy;
import mdtc.impl.transaction.CassandraTransactionProxy;
import mdtc.impl.transaction.ITransactionProxy;
import mdtc.impl.transaction.SimpleTransactionProxy;
import mdtc.impl.transaction.Transaction;
import mdtc.utils.NettyClientTool;

public class APIFactory {

  public static final int CASSANDRA_MDTC_PORT = 8513;

  /**
   * Four outcomes: cassandra storage with a Netty client gives NettyCassandraServerProxy, and
   * cassandra with another client gives CassandraServerProxy. Any other storage gives
   * NettyServerProxy or HTTPServerProxy by the same client test. The storage-name match ignores
   * letter case.
   */
  public static INodeProxy getServerProxy(INode server) {
    return SystemConfReader.instance().getStorageName().equalsIgnoreCase("cassandra")
        ? (getHTTPClient() instanceof NettyClientTool
            ? new NettyCassandraServerProxy(server)
            : new CassandraServerProxy(server))
        : (getHTTPClient() instanceof NettyClientTool ? new NettyServerProxy(server) : new HTTPServerProxy(server));
  }

  /**
   * serverID is passed on only when storage is cassandra; the other path ignores it.
   */
  public static ITransactionProxy getTransactionProxy(NodeID serverID) {
    return SystemConfReader.instance().getStorageName().equalsIgnoreCase("cassandra")
        ? new CassandraTransactionProxy(serverID)
        : new SimpleTransactionProxy();
  }

  /**
   * Resolvers and coordinators share NettyCoordinatorOrResolverProxy when the Netty client is
   * configured; only the HTTP fallback class differs.
   */
  public static INodeProxy getTxnResolverProxy(INode txnResolver) {
    return getHTTPClient() instanceof NettyClientTool ? new NettyCoordinatorOrResolverProxy(txnResolver)
        : new HTTPTxnResolverProxy(txnResolver);
  }

  public static INodeProxy getCoordinatorProxy(INode coordinator) {
    return getHTTPClient() instanceof NettyClientTool ? new NettyCoordinatorOrResolverProxy(coordinator)
        : new HTTPCoordinatorProxy(coordinator);
  }

  public static int getViewLength() {
    return SystemConfReader.instance().getViewLength();
  }

  public static int getTransactionExecutionDelay() {
    return TranConfReader.instance().getTransactionExecutionDelay();
  }

  /**
   * TwoPL and OCC both take the coordinator from the system configuration rather than the node
   * configuration.
   */
  public static NodeID getCoordinatorID() {
    return getEvaluationType() == TranConfReader.EvaluationType.MDTC
        ? NodeConfReader.instance().getCoordinatorID()
        : SystemConfReader.instance().get2PLCoordinatorID();
  }

  public static NodeID getLocalNodeID() {
    return NodeConfReader.instance().getLocalID();
  }

  public static NodeID getTxnResolverID() {
    return NodeConfReader.instance().getTxnResolverID();
  }

  public static NodeID getTransactionClient() {
    return NodeConfReader.instance().getTxnClientID();
  }

  public static List<NodeID> getReplicas(NodeID id) {
    return SystemConfReader.instance().getReplicas(id);
  }

  public static int numAllNodes() {
    return SystemConfReader.instance().numAllNodes();
  }

  public static long getTransactionAbortTime() {
    return TranConfReader.instance().getTransactionAbortTime();
  }

  public static long getMajorityVoteAbortTime() {
    return TranConfReader.instance().getMajorityVoteAbortTime();
  }

  public static int getDatacenterID() {
    return NodeConfReader.instance().getDatacenterID();
  }

  public static Set<NodeID> getRemoteCoordinatorIDs() {
    return NodeConfReader.instance().getRemoteCoordinatorIDs();
  }

  public static String getKeySpace() {
    return SystemConfReader.instance().getKeySpace();
  }

  public static String getColumnFamily() {
    return SystemConfReader.instance().getColumnFamily();
  }

  public static List<NodeID> getAllServerIDs() {
    return SystemConfReader.instance().getAllServerIDs();
  }

  public static Map<NodeID, Integer> getAllServerDCs() {
    return SystemConfReader.instance().getAllServerDCs();
  }

  public static int getMaxKeyRange() {
    return SystemConfReader.instance().getMaxKeyRange();
  }

  /**
   * The runtime type of this client drives every Netty-versus-HTTP choice in this class.
   */
  public static IHTTPClient getHTTPClient() {
    return SystemConfReader.instance().getHTTPClient();
  }

  public static int getServerThreadPoolSize() {
    return SystemConfReader.instance().getServerThreadPoolSize();
  }

  public static int getCoordinatorThreadPoolSize() {
    return SystemConfReader.instance().getCoordinatorThreadPoolSize();
  }

  public static int getHTTPServerThreadPoolSize() {
    return SystemConfReader.instance().getHTTPServerThreadPoolSize();
  }

  public static int getHTTPClientThreadPoolSize() {
    return SystemConfReader.instance().getHTTPClientThreadPoolSize();
  }

  public static int getTxnResolverThreadPoolSize() {
    return SystemConfReader.instance().getTxnResolverThreadPoolSize();
  }

  /**
   * Returns a new client on every call.
   */
  public static ICassandraClient getCassandraClient() {
    return new CassandraTPCCClient();
  }

  /**
   * A fixed level that does not depend on any configuration.
   */
  public static IsolationLevel getIsolationLevel() {
    return IsolationLevel.OneCopySerilizible;
  }

  /**
   * A transaction proxy is created only so its class can show whether storage is cassandra; any
   * other storage gets SimpleTxnClientProxy. With cassandra, the benchmark flag is checked first.
   * Next, the embedded flag picks EmbeddedTxnClientProxy for MDTC, or EmbeddedTwoPLTxnClientProxy
   * for TwoPL and OCC. Otherwise MDTCTxnClientProxy is returned.
   */
  public static ITxnClientProxy getTransactionClientProxy(NodeID serverID) {
    return getTransactionProxy(serverID).getClass().equals(CassandraTransactionProxy.class)
        ? (isBenchmarkCassandra()
            ? new CassandraTxnClientProxy()
            : (isUseEmbeddedTxnClientProxy()
                ? (getEvaluationType() == TranConfReader.EvaluationType.MDTC
                    ? new EmbeddedTxnClientProxy()
                    : new EmbeddedTwoPLTxnClientProxy())
                : new MDTCTxnClientProxy()))
        : new SimpleTxnClientProxy();
  }

  private static boolean isBenchmarkCassandra() {
    return TranConfReader.instance().isBenchmarkCassandra();
  }

  public static boolean isNoConlictWrite() {
    return TranConfReader.instance().isTestNoConflictWrite();
  }

  /**
   * Goes through TranConfReader, so a set EVA_TYPE override also changes the coordinator and
   * client proxy choices made here.
   */
  public static TranConfReader.EvaluationType getEvaluationType() {
    return TranConfReader.instance().getEvaluationType();
  }

  public static boolean isUseEmbeddedTxnClientProxy() {
    return TranConfReader.instance().isUseEmbeddedTxnClientProxy();
  }

  /**
   * Keys every server by its ip joined with the given port rather than its own port, so the lookup
   * matches on ip alone. For example, if two servers share host A, the later one in the list
   * replaces the earlier in the map and is the one returned. Returns null when no server has that
   * ip; the map is rebuilt on each call.
   */
  public static NodeID getNodeIDByAddress(String ip, int port) {
    List<NodeID> allServers = APIFactory.getAllServerIDs();
    Map<String, NodeID> ipNodeIDMap = Maps.newHashMap();
    for (NodeID id : allServers) {
      ipNodeIDMap.put(id.ip + ":" + port, id);
    }
    return ipNodeIDMap.get(ip + ":" + port);
  }

  public static int getNumOfDC() {
    return SystemConfReader.instance().getNumOfDC();
  }

  public static List<NodeID> getAllServersInSameDC(NodeID server) {
    return SystemConfReader.instance().getAllServersInSameDC(server);
  }

  /**
   * Returns the file value, or 2 when it is missing or not a number, unless the TXN_TYPE override
   * is set.
   */
  public static int getTxnType() {
    return TranConfReader.instance().getTxnType();
  }

  /**
   * Falls back to 400 when the timeout key is missing or not a number.
   */
  public static int getTxnTimeout() {
    return TranConfReader.instance().getTxnTimeout();
  }

  public static int getMajorityVoteCheckerIntervalMs() {
    return SystemConfReader.instance().getMajorityVoteCheckerIntervalMs();
  }

  public static int getServerExecutionIntervalMs() {
    return SystemConfReader.instance().getServerExecutionIntervalMs();
  }

  public static int getCoordinatorDispatchIntervalMs() {
    return SystemConfReader.instance().getCoordinatorDispatchIntervalMs();
  }

  public static int getServerExecutionThreadPoolSize() {
    return SystemConfReader.instance().getServerExecutionThreadPoolSize();
  }

  public static int getCoordinatorDispatchThreadPoolSize() {
    return SystemConfReader.instance().getCoordinatorDispatchThreadPoolSize();
  }

  public static int getMajorityVoteCheckerThreadPoolSize() {
    return SystemConfReader.instance().getMajorityVoteCheckerThreadPoolSize();
  }

  public static String getResultServer() {
    return SystemConfReader.instance().getResultServer();
  }

  /**
   * Uses the local node's datacenter from the node configuration.
   */
  public static List<NodeID> getAllServersFromLocalDC() {
    return SystemConfReader.instance().getAllServersFromDC(getDatacenterID());
  }
  
  public static List<NodeID> getAllServersFromDC(int dcId) {
    return SystemConfReader.instance().getAllServersFromDC(dcId);
  }

  public static int getNumClients() {
    return TranConfReader.instance().getNumClients();
  }

  /**
   * Concatenates the replica lists of the transaction's servers in their order; a node found in
   * several lists appears several times in the result.
   */
  public static List<NodeID> getReplicas(Transaction transaction) {
    List<NodeID> replicas = Lists.newArrayList();
    for (NodeID id : transaction.getServers()) {
      replicas.addAll(getReplicas(id));
    }
    return replicas;
  }
  
  /**
   * Keyed by each server's id field; if two servers in the datacenter share an id, the later one
   * in the list replaces the earlier.
   */
  public static Map<String, NodeID> getAllServerIndexFromDC(int dcId) {
    List<NodeID> servers = getAllServersFromDC(dcId);
    Map<String, NodeID> indexMap = Maps.newHashMap();
    for (NodeID id : servers) {
      indexMap.put(id.id, id);
    }
    return indexMap;
  }

  public static long getCoordinatorStartupWaitMS() {
    return SystemConfReader.instance().getCoordinatorStartupWaitMS();
  }
}
