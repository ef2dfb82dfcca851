/*
 * Sends a single dependency edge from one node to another under the AddDependency type. Every
 * field is fixed once built.
 */
package mdtc.api.transaction.message;

import java.io.Serializable;

import mdtc.api.transaction.data.NodeID;
import mdtc.impl.tsort.TranDependency;

public class AddDependencyMessage implements IMessage, Serializable {

	private final NodeID sender;
	private final NodeID receiver;
	private final TranDependency dependency;
	
	public AddDependencyMessage(NodeID sender, NodeID receiver, TranDependency dependency) {
		this.sender = sender;
		this.receiver = receiver;
		this.dependency = dependency;
	}
	
	@Override
	public MessageType getMessageType() {
		return MessageType.AddDependency;
	}

	@Override
	public NodeID getSenderID() {
		return sender;
	}

	@Override
	public NodeID getReceiverID() {
		return receiver;
	}
	
	public TranDependency getDependency(){
		return dependency;
	}

	@Override
	public String toString() {
		// Prints the dependency through its own toString, followed by the route.
		return "[" + getMessageType() + "] " + dependency + " " + sender + " -> " + receiver;
	}
}
