/*
 * A placeholder standby role: every method is empty, and getID and getAddress return null, so it
 * neither sends nor receives messages and has no identity or address.
 */
package mdtc.impl.coodinator;

import java.net.InetSocketAddress;
import java.util.List;

import mdtc.api.transaction.core.ITransaction;
import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.message.IMessage;
import mdtc.api.transaction.roles.IStandby;

public class Standby implements IStandby {

    @Override
    public NodeID getID() {
        return null;
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void send(IMessage message) {

    }

    @Override
    public void onReceived(IMessage message) {

    }

    @Override
    public void onBecomeStandby(List<NodeID> remoteCoordinators, List<NodeID> remoteStandbys, List<ITransaction> transactions) {

    }

    @Override
    public void onExecuteTimeredTask() {

    }

    @Override
    public void onReceivedHB() {

    }

    @Override
    public void onForwardpassFinished(ITransaction transaction) {

    }

    @Override
    public InetSocketAddress getAddress() {
        return null;
    }
}
