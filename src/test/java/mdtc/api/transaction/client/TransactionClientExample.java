/*
 * Runs each kind of TransactionClient call once against the conf files named after the first
 * argument. It makes a raw CQL insert of row id, a one-statement transaction writing id+1 and a
 * two-statement transaction writing id+2 and id+3, then prints every result and closes the client.
 */
package mdtc.api.transaction.client;

import java.util.Arrays;

import mdtc.api.transaction.data.IsolationLevel;
import mdtc.conf.ConfHandler;

/**
 * The README's TransactionClient caller, with the first row id it writes as its first argument.
 */
public class TransactionClientExample {
	public static void main(String[] args) {
		// args[0] is the row id, so only the rest are passed on as conf paths.
		ConfHandler.setConfPath(Arrays.copyOfRange(args, 1, args.length));
		int id = Integer.parseInt(args[0]);
		TransactionClient client = new TransactionClient();
		client.setPrepareStatement("put", "INSERT INTO usertable (id, value) VALUES (?, ?)");
		System.out.println("CQL: " + client.executeStatement("INSERT INTO usertable (id, value) VALUES (" + id + ", 'cql')"));
		System.out.println("One statement: " + client.executeSingleStatementTxn(
				new TxnStatement("put", String.valueOf(id + 1), "usertable", new Object[] { id + 1, "one" }, false)));
		System.out.println("Two statements: " + client.executeMultiStatementsTxn(IsolationLevel.OneCopySerilizible, Arrays.asList(
				new TxnStatement("put", String.valueOf(id + 2), "usertable", new Object[] { id + 2, "two" }, false),
				new TxnStatement("put", String.valueOf(id + 3), "usertable", new Object[] { id + 3, "three" }, false))));
		client.close();
	}
}
