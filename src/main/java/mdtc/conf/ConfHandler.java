/*
 * Feeds startup arguments into the static fields read by the configuration readers: three paths
 * always, plus benchmark overrides when exactly eight arguments are given.
 */
package mdtc.conf;

public class ConfHandler {

	/**
	 * Expected arguments: node conf path, system conf path, transaction conf path,
	 * optionally followed by evaType, viewLength, delay, txnType and numClients.
	 * 
	 * @param args
	 *            startup arguments
	 */
	public static void setConfPath(String[] args) {
		if (args.length < 3)
			throw new RuntimeException(
					"Wrong configuration on MDTC startup parameters: at least 3 parameters need to be provided, they are: path to node confinguration, path to system configuration, and path to transaction configuration");

		// NodeConfReader and SystemConfReader read CONF_PATH only when their singleton is first
		// built, so these assignments must come before any instance() call.
		TranConfReader.CONF_PATH = args[2];
		SystemConfReader.CONF_PATH = args[1];
		NodeConfReader.CONF_PATH = args[0];

		// Any count other than three or eight, such as five, ignores the extras; a non-numeric
		// extra throws NumberFormatException from parseInt.
		if (args.length == 8) {
			Integer evaType = Integer.parseInt(args[3]);
			Integer viewLength = Integer.parseInt(args[4]);
			Integer delay = Integer.parseInt(args[5]);
			Integer txnType = Integer.parseInt(args[6]);
			Integer numClients = Integer.parseInt(args[7]);

			setBenchmarkParameters(evaType, viewLength, delay, txnType, numClients);
		}
	}

	/**
	 * Once VIEW_LENGTH holds anything but -1, SystemConfReader.getViewLength returns it instead of
	 * the file value.
	 */
	public static void setBenchmarkParameters(int evaType, int viewLength, int delay, int txnType, int numClients) {
		System.out.println("Benchmark parameters set to: viewlength=" + viewLength + " delay=" + delay + " txntype="
				+ txnType + " numclients=" + numClients);

		TranConfReader.EVA_TYPE = evaType;
		SystemConfReader.VIEW_LENGTH = viewLength;
		TranConfReader.DELAY = delay;
		TranConfReader.TXN_TYPE = txnType;
		TranConfReader.NUM_CLIENTS = numClients;
	}
}
