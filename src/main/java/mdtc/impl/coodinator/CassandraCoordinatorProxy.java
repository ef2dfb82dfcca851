/*
 * Adds nothing to HTTPCoordinatorProxy; its constructor only hands the coordinator node up.
 */
package mdtc.impl.coodinator;

import mdtc.api.transaction.roles.INode;

public class CassandraCoordinatorProxy extends HTTPCoordinatorProxy {
    public CassandraCoordinatorProxy(INode coordinator) {
        super(coordinator);
    }
}
