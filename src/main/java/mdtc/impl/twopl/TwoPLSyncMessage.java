package mdtc.impl.twopl;

import java.io.Serializable;

import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.message.IMessage;
import mdtc.api.transaction.message.MessageType;
import mdtc.impl.transaction.Transaction;

/**
 * The coordinator asks a replica to commit a transaction whose servers were mapped to the
 * replica's datacenter. The replica answers with TwoPLSyncedMessage.
 */
public class TwoPLSyncMessage implements IMessage, Serializable {

  private final NodeID sender;
  private final NodeID receiver;
  private final Transaction transaction;
  
  public TwoPLSyncMessage(NodeID sender, NodeID receiver, Transaction transaction) {
    this.sender = sender;
    this.receiver = receiver;
    this.transaction = transaction;
  }
  
  @Override
  public MessageType getMessageType() {
    return MessageType.TwoPLSync;
  }

  @Override
  public NodeID getSenderID() {
    return sender;
  }

  @Override
  public NodeID getReceiverID() {
    return receiver;
  }
  
  public Transaction getTransaction() {
    return transaction;
  }

}
