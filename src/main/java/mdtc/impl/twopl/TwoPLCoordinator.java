/*
 * Acts as the single lock manager for two-phase locking. Each key is held exclusively by at most
 * one transaction at a time. onReceived is synchronized, so the lock table, the waiting list and
 * the sync counters change under one monitor. An AcquireLocks request either locks all of its keys
 * and is answered with LocksAcquired, or is parked whole. A ReleaseLocks request first sends a
 * DC-converted copy of the transaction to each replica. It frees the keys only after the same
 * number of Synced replies, or at once when there are no replicas. Freeing the keys retries every
 * parked request.
 */
package mdtc.impl.twopl;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.data.TID;
import mdtc.api.transaction.data.TItem;
import mdtc.api.transaction.data.TKey;
import mdtc.api.transaction.message.IMessage;
import mdtc.api.transaction.roles.INode;
import mdtc.impl.APIFactory;
import mdtc.impl.proxy.INodeProxy;
import mdtc.impl.transaction.Transaction;
import mdtc.impl.view.ViewManager;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class TwoPLCoordinator implements INode {
  private static final Logger logger = LogManager.getLogger(TwoPLCoordinator.class);
  
  private final NodeID id;
  /**
   * Data-centre number of each server. It picks the DC that a transaction is converted into before
   * it is sent to that replica.
   */
  private final Map<NodeID, Integer> serverDCNumber;
  private final INodeProxy proxy;
  /**
   * One entry per key ever locked. Entries are created on the first lock and are not removed. A
   * null lockedTxn marks the key as free.
   */
  private final Map<TKey, LockingState> lockingTable;
  /**
   * Lock requests that hit a key held by another transaction. Every entry is retried each time any
   * transaction releases its locks.
   */
  private final Set<AcquireLocksMessage> waitingList = Sets.newConcurrentHashSet();
  /**
   * Synced replies still outstanding per transaction. It starts at the replica count and locks are
   * released when it reaches zero.
   */
  private final Map<TID, AtomicInteger> numReplicasTobeSynced;
  /**
   * Transactions whose locks are held until all replicas have synced. They are kept here so the
   * last Synced reply can find the item list to unlock.
   */
  private final Map<TID, Transaction> executedTransactions;
  
  /**
   * Lock record for one key. Only the coordinator's monitor-guarded handlers change lockedTxn.
   */
  static public class LockingState {
    final TKey key;
    Transaction lockedTxn;
    public LockingState(TKey key) {
      this.key = key;
    }
  }

  public TwoPLCoordinator() {
    this.id = APIFactory.getCoordinatorID();
    this.proxy = APIFactory.getCoordinatorProxy(this);
    this.lockingTable = Maps.newConcurrentMap();
    this.numReplicasTobeSynced = Maps.newConcurrentMap();
    this.executedTransactions = Maps.newConcurrentMap();
    this.serverDCNumber = APIFactory.getAllServerDCs();
  }
  
  @Override
  public NodeID getID() {
    return id;
  }

  @Override
  public void start() {
    logger.info("Staring " + getClass().getSimpleName() + "...");
    ViewManager.instance().start();
    this.proxy.start();
  }

  @Override
  public void stop() {
    logger.info("Stopping " + getClass().getSimpleName() + "...");
    ViewManager.instance().stop();
    this.proxy.stop();
  }

  @Override
  public void send(IMessage message) {
    this.proxy.send(message);
  }

  /**
   * Synchronized, so handling one message, including the replays of waiting requests it triggers,
   * finishes before the next one starts. Unknown message types are ignored.
   */
  @Override
  public synchronized void onReceived(IMessage message) {
    logger.trace("Received " + message);
    switch(message.getMessageType()) {
      case AcquireLocks:
        onAcquireLocks((AcquireLocksMessage) message);
        break;
      case ReleaseLocks:
        onReleaseLocks((ReleaseLocksMessage) message);
        break;
      case TwoPLSynced:
        onSynced((TwoPLSyncedMessage) message);
        break;
      default:
        break;
    }
    logger.trace("2PLCoordinator processed message " + message);
  }

  /**
   * Uses two passes so a transaction never holds only part of its keys. The first pass only
   * checks; the second locks. For example, T touches a and b, a is free and b is held by U: the
   * first pass returns at b and nothing is locked for T. A key already held by the same
   * transaction, by equals, counts as free.
   */
  private boolean onAcquireLocks(AcquireLocksMessage message) {
    for (TItem item : message.getTransaction().getAllItems()) {
      LockingState lockingState = lockingTable.get(item.txnKey);
      if (lockingState != null && lockingState.lockedTxn != null && 
          !lockingState.lockedTxn.equals(message.getTransaction())) {
        logger.debug("Not acquired locks for transaction: " + message.getTransaction().getID() 
            + " item: " + item.txnKey + ". Added to waiting list.");
        // The whole message is parked so the later grant can still reply to the original sender.
        waitingList.add(message);
        return false;
      }
    }
    
    for (TItem item : message.getTransaction().getAllItems()) {
      LockingState lockingState = lockingTable.get(item.txnKey);
      if (lockingState != null) {
        lockingState.lockedTxn = message.getTransaction();
      } else {
        LockingState newState = new LockingState(item.txnKey);
        newState.lockedTxn = message.getTransaction();
        lockingTable.put(item.txnKey, newState);
      }
      logger.debug("Acquired locks for key " + item.txnKey + ", txn: " + message.getTransaction().getID());
    }

    // Answer goes to the server that sent the request, which then drives execution.
    this.send(new LocksAcquiredMessage(id, message.getSenderID(), message.getTransaction()));
    return true;
  }
  
  
  /**
   * Locks stay held while replicas catch up, so no other transaction can touch these keys before
   * every replica has applied this one.
   */
  private void onReleaseLocks(ReleaseLocksMessage message) {
    // Before release locks, sync
    List<NodeID> replicas = APIFactory.getReplicas(message.getTransaction());
    if (replicas.isEmpty()) {
      doReleaseLocks(message.getTransaction());
    } else {
      executedTransactions.put(message.getTransaction().getID(), message.getTransaction());
      // The counter is in place before any Sync is sent, so each Synced reply finds a counter to
      // decrement.
      numReplicasTobeSynced.put(message.getTransaction().getID(), new AtomicInteger(replicas.size()));
      for (NodeID replica : replicas) {
        // Each replica gets its own copy rewritten to the servers of its data centre.
        Transaction txnConverted = TwoPLUtils.convertToLocalDC(
            message.getTransaction(), serverDCNumber.get(replica));
        send(new TwoPLSyncMessage(id, replica, txnConverted));
      }
    }
  }

  /**
   * Counts down once per Synced reply. For example, with 2 replicas the first reply leaves 1 and
   * the second leaves 0, which removes both map entries and unlocks the keys.
   */
  private void onSynced(TwoPLSyncedMessage message) {
    AtomicInteger num = numReplicasTobeSynced.get(message.getTransaction().getID());
    int numLeft = num.decrementAndGet();
    if(numLeft == 0) {
      Transaction txn = executedTransactions.remove(message.getTransaction().getID());
      numReplicasTobeSynced.remove(message.getTransaction().getID());
      doReleaseLocks(txn);
    }
  }
  
  /**
   * Clears every key the transaction touched, then replays all parked requests in iteration order.
   * A replayed request that is still blocked is parked again by onAcquireLocks.
   */
  private void doReleaseLocks(Transaction txn) {
    List<TItem> allItems = txn.getAllItems();
    for(TItem item : allItems) {
      LockingState state = lockingTable.get(item.txnKey);
      logger.debug("Release locks for key " + item.txnKey + ", txn: " + txn.getID());
      state.lockedTxn = null;
    }

    Iterator<AcquireLocksMessage> iter = waitingList.iterator();
    while (iter.hasNext()) {
      AcquireLocksMessage almessage = iter.next();
      // Removed before the replay. Otherwise re-adding the same object would be a no-op and the
      // request would be lost from the set's view on the next drain.
      iter.remove();
      onAcquireLocks(almessage);
    }
  }

  @Override
  public InetSocketAddress getAddress() {
    return id.getAddress();
  }
  
}
