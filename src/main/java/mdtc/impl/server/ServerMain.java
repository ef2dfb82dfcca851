/*
 * Starts one server process: it sets the conf paths from the command-line arguments, then builds a
 * TwoPLServer, an OCCServer or a plain Server according to the configured evaluation type. It
 * registers a shutdown hook that stops that server, and only then starts it.
 */
package mdtc.impl.server;

import com.google.common.collect.Lists;

import mdtc.api.transaction.roles.INode;
import mdtc.conf.ConfHandler;
import mdtc.impl.APIFactory;
import mdtc.impl.occ.OCCServer;
import mdtc.impl.twopl.TwoPLServer;

public class ServerMain {
    public static void main(String[] args) {
        System.out.println("Server args: " + Lists.newArrayList(args));
        ConfHandler.setConfPath(args);

        final INode server;
        switch (APIFactory.getEvaluationType()) {
            case TwoPL:
                server = new TwoPLServer(null);
                break;
            case OCC:
                server = new OCCServer(null);
                break;
            default:
                server = new Server(null);
                break;
        }

        // Registered before start so that a JVM shutdown also stops the server.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.stop();
                System.out.println("Server is shutdown.");
            }
        });

        server.start();
    }
}
