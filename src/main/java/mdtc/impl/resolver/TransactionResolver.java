/*
 * Keeps a shared set of transaction dependencies and answers dependency checks against it.
 * Incoming messages arrive through the proxy's onReceived, which hands AddDependency and
 * CheckDependency work to a fixed thread pool. Both tasks lock the shared dependency set, so an
 * add and a sort never interleave. A check runs a topological sort over the stored set and replies
 * to the asking node with a DependencyResultMessage sent through the same proxy. start must run
 * before messages can arrive, and stop shuts the proxy before the pool.
 */
package mdtc.impl.resolver;

import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.message.AddDependencyMessage;
import mdtc.api.transaction.message.CheckDependencyMessage;
import mdtc.api.transaction.message.DependencyResultMessage;
import mdtc.api.transaction.message.IMessage;
import mdtc.api.transaction.roles.INode;
import mdtc.impl.APIFactory;
import mdtc.impl.proxy.INodeProxy;
import mdtc.impl.tsort.TopologicalSortingService;
import mdtc.impl.tsort.TranDependency;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class TransactionResolver implements INode {
    private static final Logger logger = LogManager.getLogger(TransactionResolver.class);

    private final ExecutorService executorService;
    private final NodeID id;
    private final INodeProxy proxy;

    /**
     * The set is concurrent, but each compound step below also synchronizes on it, so the reverse
     * check with its add, and the whole sort, each see one consistent state.
     */
    private final Set<TranDependency> dependencies;

    public TransactionResolver() {
        id = APIFactory.getTxnResolverID();
        proxy = APIFactory.getTxnResolverProxy(this);
        executorService = Executors.newFixedThreadPool(APIFactory.getTxnResolverThreadPoolSize(),
                new ThreadFactoryBuilder().setNameFormat("TxnResolver-thread-%d").build());
        dependencies = Sets.newConcurrentHashSet();
    }

    @Override
    public NodeID getID() {
        return id;
    }

    @Override
    public void start() {
        proxy.start();
        logger.info("Started Transaction resolver");
    }

    @Override
    public void stop() {
        // Stopping the proxy first ends incoming messages; shutdownNow then interrupts running
        // tasks and discards queued ones, so pending checks get no reply.
        proxy.stop();
        executorService.shutdownNow();
        logger.info("Stopped Transaction resolver on " + id);
    }

    @Override
    public void send(IMessage message) {
        proxy.send(message);
    }

    @Override
    public void onReceived(IMessage message) {
        // Runs on the proxy's receiving thread, which only casts the message and queues the work
        // on the pool. Any other message type is only logged.
        logger.info("Received " + message);
        switch (message.getMessageType()) {
        case AddDependency:
            TranDependency dependency = ((AddDependencyMessage) message).getDependency();
            executorService.execute(addDependency(dependency));
            break;
        case CheckDependency:
            CheckDependencyMessage cdm = (CheckDependencyMessage) message;
            executorService.execute(checkDependency(cdm));
            break;
        default:
            logger.error("Unknown message type " + message.getMessageType());
        }
    }

    /**
     * Refuses a dependency whose reverse is already stored, so this path never stores both
     * directions for one pair: with A before B stored, a later B before A is logged and dropped.
     * Adding an exact duplicate leaves the set unchanged.
     */
    private Runnable addDependency(TranDependency dependency) {
        return new Runnable() {
            @Override
            public void run() {
                synchronized (dependencies) {
                    if (dependencies.contains(new TranDependency(dependency.to, dependency.from))) {
                        logger.error("A reversed dependency found for " + dependency);
                        return;
                    }
                    dependencies.add(dependency);
                }
            }
        };
    }

    private Runnable checkDependency(CheckDependencyMessage message) {
        return new Runnable() {
            @Override
            public void run() {
                // The reply keeps the checked TID, swaps sender and recipient so it goes back to
                // the node that asked, and carries the computed dependency set.
                DependencyResultMessage result = new DependencyResultMessage(message.getTID(), getID(),
                        message.getSenderID(), calcDependencies(message));
                send(result);
            }
        };
    }

    /**
     * Holds the set's lock for the whole sort so no dependency is added mid-computation; protected
     * so a subclass can change how the answer is derived.
     */
    protected Set<TranDependency> calcDependencies(CheckDependencyMessage message) {
        synchronized (dependencies) {
            return TopologicalSortingService.findAcyclicDependencies(message.getTID(), message.getTranConflict(),
                    dependencies);
        }
    }

    @Override
    public InetSocketAddress getAddress() {
        return id.getAddress();
    }
}
