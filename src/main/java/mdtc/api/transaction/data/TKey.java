/*
 * Names a row by keyspace, column family and key, with value equality over all three so that keys
 * can be used in hash sets and maps.
 */
package mdtc.api.transaction.data;

import java.io.Serializable;

public class TKey implements Serializable {

	public final String keyspace;
	public final String columnFamily;
	/**
	 * The only mutable part. Once the key is held in a hash set or map, it must stay unchanged or
	 * that entry can no longer be found.
	 */
	private String key;
	
	public TKey(String keyspace, String columnFamily) {
		this.keyspace = keyspace;
		this.columnFamily = columnFamily;
	}
	
	public String getKey() {
		return key;
	}
	
	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public boolean equals(Object o) {
		if (o!= null && o instanceof TKey) {
			TKey another = (TKey) o;
			// All three parts must be non-null here and in hashCode, since each is dereferenced.
			return this.keyspace.equals(another.keyspace) 
					&& this.columnFamily.equals(another.columnFamily)
					&& this.key.equals(another.key);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return this.keyspace.hashCode() + this.columnFamily.hashCode() + this.key.hashCode() + 31;
	}

	@Override
	public String toString() {
		// Example: keyspace users, column family profile and key 42 print as users-profile-42.
		return this.keyspace + "-" + this.columnFamily + "-" + this.key;
	}
}
