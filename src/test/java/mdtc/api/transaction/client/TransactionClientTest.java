/*
 * Checks TransactionClient with the server0 conf: a prepared statement is filled with its values
 * and printed as executed, and a statement name that was never prepared throws. It also checks
 * that TxnClientUtils.buildItem writes values into their placeholders with SQL quoting.
 */
package mdtc.api.transaction.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.Maps;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.data.TItem;
import mdtc.conf.ConfHandler;

import org.junit.Test;

public class TransactionClientTest {

	@Test
	public void withoutCassandraStorageStatementsArePrintedAndUnpreparedOnesFail() throws Exception {
		ConfHandler.setConfPath(new String[] { "conf/server0.conf", "conf/system.conf", "conf/transactions.conf" });
		TransactionClient client = new TransactionClient();
		client.setPrepareStatement("Put", "INSERT INTO usertable (id, value, note) VALUES (?, ?, ?)");

		// System.out is swapped for a buffer to capture the printed statement, and the finally
		// puts it back even when the call throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			assertTrue(client.executeSingleStatementTxn(
					new TxnStatement("Put", "1", "usertable", new Object[] { 1, "Who?", "Me" }, false)).isSucceed());
		} finally {
			System.setOut(out);
		}
		// Here the values go in unquoted and in placeholder order, so Who? appears bare.
		assertEquals("Exeucte: INSERT INTO usertable (id, value, note) VALUES (1, Who?, Me)", printed.toString("UTF-8").trim());

		try {
			// Only Put was prepared, so get has no statement and the call throws.
			client.executeSingleStatementTxn(new TxnStatement("get", "1", "usertable", new Object[] { 1 }, true));
			fail("an unprepared statement ran");
		} catch (RuntimeException e) {
			assertEquals("Prepared Statement get is not exsit.", e.getMessage());
		}
	}

	@Test
	public void valuesSentToServersFillTheirOwnPlaceholders() {
		Map<String, String> prepared = Maps.newHashMap();
		prepared.put("put", "INSERT INTO usertable (value, id) VALUES (?, ?)");
		TItem item = TxnClientUtils.buildItem(prepared,
				new TxnStatement("put", "1", "usertable", new Object[] { "Who's?", 1 }, false), new NodeID("0", "127.0.0.1", 8001));
		// The string value is quoted with its single quote doubled, while the int stays bare.
		assertEquals("INSERT INTO usertable (value, id) VALUES ('Who''s?', 1)", item.getStatement());
	}
}
