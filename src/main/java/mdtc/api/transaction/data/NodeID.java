/*
 * Identifies a node by id, ip and port; equality and hashing use all three, so one id at two
 * addresses gives two distinct nodes that are replicas of each other.
 */
package mdtc.api.transaction.data;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.Objects;

public class NodeID implements Serializable {

	public final String id;
	public final String ip;
	public final int port;

	public NodeID(String id, String ip, int port) {
		this.id = id;
		this.ip = ip;
		this.port = port;
	}

	public InetSocketAddress getAddress() {
		return new InetSocketAddress(ip, port);
	}

	/**
	 * A replica holds the same partition index on another node, e.g. in another datacenter.
	 */
	public boolean isReplicaOf(NodeID other) {
		// True for the same id with a different ip or port: ("0", same ip, 8001) against ("0",
		// same ip, 8002) is true, while a node against itself or null is false.
		return other != null && Objects.equals(id, other.id) && !equals(other);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof NodeID) {
			NodeID another = (NodeID) obj;
			return Objects.equals(id, another.id) && Objects.equals(ip, another.ip) && port == another.port;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, ip, port);
	}

	@Override
	public String toString() {
		return id + ":" + ip + ":" + port;
	}
}
