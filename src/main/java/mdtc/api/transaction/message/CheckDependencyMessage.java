/*
 * Carries one transaction ID and a list of conflicting TID pairs from one node to another under
 * the CheckDependency type. Every field is fixed once built.
 */
package mdtc.api.transaction.message;

import java.io.Serializable;
import java.util.List;

import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.data.TID;
import mdtc.api.transaction.data.TranConflictPair;

public class CheckDependencyMessage implements IMessage, Serializable {

	private final TID tid;
	private final NodeID sender;
	private final NodeID receiver;
	/**
	 * Kept as the same list object, so later changes the caller makes show up through
	 * getTranConflict.
	 */
	private final List<TranConflictPair> conflictedPairs;

	public CheckDependencyMessage(TID tid, NodeID sender, NodeID receiver, List<TranConflictPair> conflictedPairs) {
		this.tid = tid;
		this.sender = sender;
		this.receiver = receiver;
		this.conflictedPairs = conflictedPairs;
	}

	public TID getTID() {
		return tid;
	}

	public List<TranConflictPair> getTranConflict() {
		return conflictedPairs;
	}

	@Override
	public MessageType getMessageType() {
		return MessageType.CheckDependency;
	}

	@Override
	public NodeID getSenderID() {
		return sender;
	}

	@Override
	public NodeID getReceiverID() {
		return receiver;
	}

	@Override
	public String toString() {
		// Only the ID and route appear; the pair list is left out.
		return "[" + getMessageType() + "] {" + tid + "} " + sender + "->" + receiver;
	}
}
