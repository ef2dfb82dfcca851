/*
 * Loads this node's properties file once and builds NodeIDs for the local server, coordinator,
 * transaction resolver and transaction client. All four share the mdtc.node.index value as their
 * id and differ in IP and port, with each port falling back to a fixed default. Remote
 * coordinators come from the system configuration's coordinator list minus the local coordinator
 * ID.
 */
package mdtc.conf;

import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Set;

import mdtc.api.transaction.data.NodeID;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class NodeConfReader {
	private static final Logger logger = LogManager.getLogger(NodeConfReader.class);
	/**
	 * Only read when the singleton is first created, which lets ConfHandler replace it beforehand.
	 */
	public static String CONF_PATH = "conf" + File.separator + "mdtc.conf";
	
	private static NodeConfReader instance;

	private final Properties configuration;

	private NodeConfReader() {
		
		configuration = new Properties();
		// A failed load is only logged, leaving the properties empty: IPs and the index then come
		// back null and every port and the datacenter ID take their defaults.
		try (FileInputStream in = new FileInputStream(new File(CONF_PATH))) {
			configuration.load(in);
		} catch (IOException e) {
			logger.fatal("Failed to load configuration " + CONF_PATH);
			e.printStackTrace();
		}
	}

	/**
	 * Built lazily on first call; later changes to CONF_PATH do not reload the file.
	 */
	public static NodeConfReader instance() {
		if (instance == null)
			instance = new NodeConfReader();

		return instance;
	}

	private String getCoordinatorIP() {
		return configuration.getProperty("mdtc.coordinator.ip");
	}

	private String getLocalIP() {
		return configuration.getProperty("mdtc.node.ip");
	}

	private String getTxnClientIP() {
		return configuration.getProperty("mdtc.txnclient.ip");
	}

	private int getTxnClientPort() {
		String value = configuration.getProperty("mdtc.txnclient.port");
		try {
			// A missing key passes null, which Integer.valueOf also rejects with
			// NumberFormatException, so absence and bad text both give the default.
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			return 9566;
		}
	}

	private int getServerPort() {
		String value = configuration.getProperty("mdtc.node.port");
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			return 8001;
		}
	}

	private int getCoordinatorPort() {
		String value = configuration.getProperty("mdtc.coordinator.port");
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			return 8000;
		}
	}
	
	private int getTxnResolverPort() {
		String value = configuration.getProperty("mdtc.txnResolver.port");
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			return 9000;
		}
	}
	
	public int getDatacenterID() {
		String value = configuration.getProperty("mdtc.datacenter.id");
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public NodeID getCoordinatorID() {
		return new NodeID(getLocalIndex(), getCoordinatorIP(), getCoordinatorPort());
	}

	public NodeID getLocalID() {
		return new NodeID(getLocalIndex(), getLocalIP(), getServerPort());
	}
	
	/**
	 * Pairs the coordinator's IP with the resolver port, placing the resolver on the coordinator
	 * host.
	 */
	public NodeID getTxnResolverID() {
		return new NodeID(getLocalIndex(), getCoordinatorIP(), getTxnResolverPort());
	}

	private String getLocalIndex() {
		return configuration.getProperty("mdtc.node.index");
	}

	public Set<NodeID> getRemoteCoordinatorIDs() {
		Set<NodeID> ids = Sets.newHashSet();
		for(NodeID coordinatorID : SystemConfReader.instance().getAllCoordinatorIDs()) {
			// getCoordinatorID() is rebuilt on every iteration; removal depends on NodeID.equals
			// matching it against the parsed entry.
			if(!getCoordinatorID().equals(coordinatorID)) {
				ids.add(coordinatorID);
			}
		}
		return ids;
	}
	
	public NodeID getTxnClientID() {
		return new NodeID(getLocalIndex(), getTxnClientIP(), getTxnClientPort());
	}
}
