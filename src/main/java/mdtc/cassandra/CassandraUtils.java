/*
 * Turns Cassandra driver result sets into the project's ResultSet of column-name maps, and builds
 * the NodeID that pairs a server with the local Cassandra MDTC port.
 */
package mdtc.cassandra;

import com.datastax.driver.core.ColumnDefinitions;
import com.datastax.driver.core.DataType;
import com.datastax.driver.core.Row;
import com.google.common.collect.Maps;

import java.util.Map;

import mdtc.api.transaction.client.ResultSet;
import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.roles.INode;
import mdtc.impl.APIFactory;

/**
 * a util class for cassandra storage
 */
public class CassandraUtils{

	
	/**
	 * Keeps only the server's id and takes the IP from the local node ID, so the result always
	 * points at this machine on CASSANDRA_MDTC_PORT.
	 */
	public static NodeID getCassandraBidingNodeID(INode server) {
		 return new NodeID(server.getID().id, APIFactory.getLocalNodeID().ip, APIFactory.CASSANDRA_MDTC_PORT);
	}
	
	/**
	 * Produces a ResultSet constructed with true that holds one Row per driver row; an empty
	 * driver result yields it with no rows.
	 */
	public static ResultSet createResultSet(com.datastax.driver.core.ResultSet cassandraResultSet) {
		ResultSet rs = new ResultSet(true);
		while(cassandraResultSet.iterator().hasNext()) {
			Row cassandraRow = cassandraResultSet.iterator().next();
			Map<String, Object> columns = Maps.newHashMap();
			for(ColumnDefinitions.Definition df : cassandraRow.getColumnDefinitions().asList()) {
				// Each column is read with the getter for its CQL type: text, ascii and varchar as
				// String, bigint and counter as long, and so on. Any other type, such as a
				// timestamp or uuid column, throws a RuntimeException and abandons the whole
				// conversion.
				if(df.getType().equals(DataType.text())
						|| df.getType().equals(DataType.ascii())
						|| df.getType().equals(DataType.varchar()))
					addColumn(columns, df.getName(), cassandraRow.getString(df.getName()));
				else if(df.getType().equals(DataType.inet()))
					addColumn(columns, df.getName(), cassandraRow.getInet(df.getName()));
				else if(df.getType().equals(DataType.cint()))
					addColumn(columns, df.getName(), cassandraRow.getInt(df.getName()));
				else if(df.getType().equals(DataType.varint()))
					addColumn(columns, df.getName(), cassandraRow.getVarint(df.getName()));
				else if(df.getType().equals(DataType.bigint())
						|| df.getType().equals(DataType.counter()))
					addColumn(columns, df.getName(), cassandraRow.getLong(df.getName()));
				else if(df.getType().equals(DataType.decimal()))
					addColumn(columns, df.getName(), cassandraRow.getDecimal(df.getName()));
				else if(df.getType().equals(DataType.cfloat()))
					addColumn(columns, df.getName(), cassandraRow.getFloat(df.getName()));
				else if(df.getType().equals(DataType.cdouble()))
					addColumn(columns, df.getName(), cassandraRow.getDouble(df.getName()));
				else if(df.getType().equals(DataType.cboolean())) 
					addColumn(columns, df.getName(), cassandraRow.getBool(df.getName()));
				else throw new RuntimeException("Unhandled type " + df.getType() + " for column " + df.getName());
			}
			mdtc.api.transaction.client.Row row = new mdtc.api.transaction.client.Row(columns);
			rs.add(row);
		}
		return rs;
	}
	
	private static void addColumn(Map<String, Object> columns, String name, Object object) {
		// Names are upper-cased, so callers must look columns up in upper case, and two columns
		// differing only in case would keep the later value.
		columns.put(name.toUpperCase(), object);
	}
}
