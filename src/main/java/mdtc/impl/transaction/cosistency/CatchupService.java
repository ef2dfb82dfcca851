/*
 * Pushes a majority-vote winning transaction, converted with the coordinator's convertAsLocal, to
 * each of its servers as a CatchupMessage, then records its ID as the last caught-up transaction.
 * The catch-up flag is set before the sends and cleared right after them within the same call, so
 * other threads can see it true only while the send loop runs.
 */
package mdtc.impl.transaction.cosistency;

import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.data.TID;
import mdtc.api.transaction.message.CatchupMessage;
import mdtc.api.transaction.roles.ICoordinator;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class CatchupService {
    private static final Logger logger = LogManager.getLogger(CatchupService.class);
    private final ICoordinator coordinator;
    private boolean isCacthingup;
    private TID lastCatchedup;
    
    public CatchupService(ICoordinator coordinator) {
        super();
        this.coordinator = coordinator;
    }
    
    public void onCatchup(MajorityVoteTransaction mvtransaction) {
        logger.info("(View " + coordinator.getCurrentView().getID()+ ") CatchUp for transaction: " + mvtransaction.transaction.getID());
        isCacthingup = true;
        for (NodeID node: mvtransaction.transaction.getServers()) {
            coordinator.send(new CatchupMessage(coordinator.getID(), node,
                    coordinator.convertAsLocal(mvtransaction.transaction)));
        }
        // Completion is marked synchronously, without waiting for any reply to the messages just
        // sent.
        onCatchupDone(mvtransaction);
    }

    public void onCatchupDone(MajorityVoteTransaction mvtransaction) {
        isCacthingup = false;
        lastCatchedup = mvtransaction.transaction.getID();
        logger.info("(View " + coordinator.getCurrentView().getID()+ ") Done CatchUp for transaction: " + mvtransaction.transaction.getID());
    }
    
    public boolean isCacthingup() {
        return isCacthingup;
    }

    public TID getLastCatchedup() {
        return lastCatchedup;
    }
}
