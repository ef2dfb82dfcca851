/*
 * Starts a transaction resolver with the configuration path taken from the arguments, then keeps
 * the process alive by joining the main thread on itself, which never returns.
 */
package mdtc.impl.resolver;

import mdtc.conf.ConfHandler;

public class TransactionResolverMain {
    public static void main(String[] args) throws InterruptedException {
        ConfHandler.setConfPath(args);
        new TransactionResolver().start();
        Thread.currentThread().join();
    }
}
