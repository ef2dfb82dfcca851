package mdtc.impl.view;

import java.util.Set;

import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.message.ViewInitMessage;
import mdtc.api.transaction.roles.ICoordinator;
import mdtc.impl.APIFactory;

import org.apache.log4j.Logger;

/**
 * Agrees on a common view start with the remote coordinators. Every side keeps the latest start it
 * has seen.
 */
public class ViewSynchronizer {

    private static final Logger logger = Logger.getLogger(ViewSynchronizer.class);

    private final ICoordinator coordinator;

    private int numReceived;

    private final Set<NodeID> remoteCoordinators;

    public ViewSynchronizer(ICoordinator coordinator) {
        this.coordinator = coordinator;
        this.remoteCoordinators = APIFactory.getRemoteCoordinatorIDs();
    }


    public void startSync(){
        for (NodeID remoteID : remoteCoordinators) {
            try {
                // Sends the local start as of this moment. A failure toward one remote is logged,
                // and the others still receive theirs.
                coordinator.send(new ViewInitMessage(ViewManager.instance().getStartTime(),
                        coordinator.getID(), remoteID));
            }catch (Throwable t){
                logger.warn("Problem on view sync with remote DC, may be the remote coordinator is not started? Exception: " + t.getMessage());
            }
        }
    }

    public void onReceivedSync(ViewInitMessage message){
        logger.info("ReceivedSync CurrentViewStart=" + ViewManager.instance().getStartTime() + ", ViewStart from " + message.getSenderID() + "=" + message.getViewStart());
        //if current view start time is smaller than  the received message, then set latest time as start time
        if(message.getViewStart() > ViewManager.instance().getStartTime()) {
            ViewManager.instance().setStartTime(message.getViewStart());
            logger.info("Set ViewStartTime=" + ViewManager.instance().getStartTime());
        }
        numReceived++;

        //if we already received from all remote DCs, then notify that view start time is updated
        if(numReceived == remoteCoordinators.size()) {
            coordinator.notfiyViewStartTime();  //notify view start
            coordinator.onViewSyncDone();
        }
    }
}
