/*
 * Sends the set of dependencies found for one transaction ID under the DependencyCheckResult type.
 * The ID and route are fixed. The set is held by reference and can be refilled in place.
 */
package mdtc.api.transaction.message;

import java.io.Serializable;
import java.util.Set;

import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.data.TID;
import mdtc.impl.tsort.TranDependency;

public class DependencyResultMessage implements IMessage, Serializable {

	private final TID tid;
	private final NodeID sender;
	private final NodeID receiver;
	private Set<TranDependency> dependencies;

	public DependencyResultMessage(TID tid, NodeID sender, NodeID receiver, Set<TranDependency> dependencies) {
		this.sender = sender;
		this.receiver = receiver;
		this.dependencies = dependencies;
		this.tid = tid;
	}

	public TID getTID() {
		return this.tid;
	}
	
	@Override
	public MessageType getMessageType() {
		return MessageType.DependencyCheckResult;
	}

	@Override
	public NodeID getSenderID() {
		return sender;
	}

	@Override
	public NodeID getReceiverID() {
		return receiver;
	}

	public Set<TranDependency> getDependencies() {
		return dependencies;
	}

	/**
	 * True when at least one dependency is held; the set must be non-null.
	 */
	public boolean hasDependency() {
		return !dependencies.isEmpty();
	}

	/**
	 * Clears and refills the held set instead of swapping references, so anyone holding that set
	 * sees the new contents. The held set must support clear and addAll. Passing the very set
	 * already held leaves it empty, since clear runs first.
	 */
	public void setDependencies(Set<TranDependency> dependencies) {
		this.dependencies.clear();
		this.dependencies.addAll(dependencies);
	}

	@Override
	public String toString() {
		return "[" + getMessageType() + "] {" + tid + "} " + dependencies.size() + " dependencies found " + sender + "->" + receiver;
	}
}
