/*
 * Entry point for a coordinator process: it sets the configuration path from the arguments, then
 * starts either a 2PL coordinator, an OCC coordinator, or by default the view-based Coordinator
 * together with a TransactionResolver. Each variant registers a shutdown hook that stops what it
 * started before calling start.
 */
package mdtc.impl.coodinator;

import com.google.common.collect.Lists;

import mdtc.api.transaction.roles.INode;
import mdtc.conf.ConfHandler;
import mdtc.impl.APIFactory;
import mdtc.impl.occ.OCCCoordinator;
import mdtc.impl.resolver.TransactionResolver;
import mdtc.impl.twopl.TwoPLCoordinator;

public class CoordinatorMain {
    public static void main(String[] args) {
        System.out.println("Coorinator args: " + Lists.newArrayList(args));
        // Set before APIFactory is asked for the evaluation type.
        ConfHandler.setConfPath(args);

        switch (APIFactory.getEvaluationType()) {
            case TwoPL:
                startTwoPLCoordinator();
                break;
            case OCC:
                startOCCCoordinator();
                break;
            default:
                startMDTCoordinator();
                break;
        }
    }

    private static void startMDTCoordinator() {


        final INode coordinator = new Coordinator();
        final TransactionResolver resolver = new TransactionResolver();

        // On JVM shutdown the hook stops the coordinator first, then the resolver.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                coordinator.stop();
                resolver.stop();
                System.out.println("MDTC coordinator is shutdown.");
            }
        });

        coordinator.start();
        resolver.start();

    }

    private static void startOCCCoordinator() {
        final INode coordinator = new OCCCoordinator();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                coordinator.stop();
                System.out.println("OCC coordinator is shutdown.");
            }
        });
        coordinator.start();
    }

    private static void startTwoPLCoordinator() {
        final INode coordinator = new TwoPLCoordinator();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                coordinator.stop();
                System.out.println("TwoPL coordinator is shutdown.");
            }
        });
        coordinator.start();
    }
}
