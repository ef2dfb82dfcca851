/*
 * Runs standalone tools as child processes, most of them with a temporary folder as working
 * directory, and checks their exit codes, printed lines and written files. The last two tests
 * start servers and probe them, one over HTTP and one with a Netty client.
 */
package mdtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ConnectException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import mdtc.api.http.NettyClient;
import mdtc.api.http.NettyServer;
import mdtc.result.AnalyzeResult;
import mdtc.result.JettyServer;
import mdtc.utils.CodeStatistics;
import mdtc.utils.TransactionsGenerator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Absolute paths so that the confs resolve from the temporary working directory.
	 */
	private static final String[] CONFS = { new File("conf/coordinator.conf").getAbsolutePath(),
			new File("conf/system.conf").getAbsolutePath(), new File("conf/transactions.conf").getAbsolutePath() };

	private static int run(Nodes nodes, File workDir, String name, Class<?> main, String... args) throws Exception {
		nodes.start(workDir, name, main, args);
		return nodes.waitForLast();
	}

	@Test
	public void transactionsGeneratorWritesTransactionsWithinTheKeyRange() throws Exception {
		try (Nodes nodes = new Nodes()) {
			assertEquals(0, run(nodes, folder.getRoot(), "generator", TransactionsGenerator.class, CONFS));
		}
		int transactions = 0;
		// The generator writes relative to its working directory, so the file lands under the
		// temporary folder.
		for (String line : Files.readAllLines(new File(folder.getRoot(), "conf/alltransactions.txt").toPath())) {
			if (line.startsWith("#")) {
				continue;
			}
			// Lines must be numbered 0, 1, ... in order, each with one or two single-digit items,
			// e.g. "1=3,Create;7,Read"; exactly two transactions are expected.
			assertTrue(line, line.matches(transactions + "=\\d,(Create|Read)(;\\d,(Create|Read))?"));
			transactions++;
		}
		assertEquals(2, transactions);
	}

	@Test
	public void analyzeResultWritesPercentagesAndRefusesAnExistingResult() throws Exception {
		File logs = new File(folder.getRoot(), "output/logs");
		logs.mkdirs();
		Files.write(new File(logs, "MDTC.log").toPath(), Arrays.asList("START round 1", "[Transaction 1]",
				"[Transaction 2]", "START round 2", "[Transaction 1]", "[Transaction 3]"));
		try (Nodes nodes = new Nodes()) {
			assertEquals(0, run(nodes, folder.getRoot(), "analyze", AnalyzeResult.class));
			List<String> result = Files.readAllLines(new File(logs, "result.log").toPath());
			assertTrue(result.toString(), result.contains("Test - 1 Result - 75.0%"));
			assertTrue(result.toString(), result.contains("Total average - : 75.0%"));

			// A second run over the same logs must exit with 1 and leave result.log unchanged.
			assertEquals(1, run(nodes, folder.getRoot(), "analyze-again", AnalyzeResult.class));
			assertEquals(result, Files.readAllLines(new File(logs, "result.log").toPath()));
		}
	}

	@Test
	public void codeStatisticsCountsLinesAndFindsHardCode() throws Exception {
		File src = folder.newFolder("src");
		Files.write(new File(src, "A.java").toPath(), Arrays.asList("class A {", "  String ip = \"10.0.0.1\";", "}"));
		Files.write(new File(src, "b.conf").toPath(), Arrays.asList("ip=10.0.0.1"));
		Files.write(new File(src, "notes.txt").toPath(), Arrays.asList("10.0.0.1"));
		File out = new File(folder.getRoot(), "hardcode.txt");
		try (Nodes nodes = new Nodes()) {
			// Arguments take the form numLines=<dir> and findHardCode=<dir>;<text>;<output file>.
			File log = nodes.start(folder.getRoot(), "codestatistics", CodeStatistics.class, "numLines=" + src,
					"findHardCode=" + src + ";10.0.0.1;" + out);
			assertEquals(0, nodes.waitForLast());
			String printed = Nodes.read(log);
			assertTrue(printed, printed.contains("Total num of lines: 3 for type java"));
			assertTrue(printed, printed.contains("Total num of lines: 1 for type conf"));
			assertFalse(printed, printed.contains("type txt"));
		}
		List<String> found = Files.readAllLines(out.toPath());
		assertEquals(2, found.size());
		assertTrue(found.toString(), found.contains("File = " + new File(src, "A.java").getAbsolutePath() + " | LineNumber = 2"));
	}

	@Test
	public void resultJettyServerServesTheGivenPage() throws Exception {
		File page = folder.newFile("result.html");
		Files.write(page.toPath(), Arrays.asList("<html><body>MDTC results</body></html>"));
		try (Nodes nodes = new Nodes()) {
			// Starts the result-package JettyServer, not the api.http one, with the page path; the
			// loop below polls port 8521 every 200 ms for up to 20 s.
			nodes.start("result-jetty", JettyServer.class, page.getPath());
			long end = System.currentTimeMillis() + 20000;
			while (true) {
				// The \A delimiter makes the whole body one token. Only a refused connection is
				// retried; any other failure ends the test.
				try (Scanner body = new Scanner(new URL("http://127.0.0.1:8521/").openStream()).useDelimiter("\\A")) {
					assertEquals("<html><body>MDTC results</body></html>", body.next().trim());
					break;
				} catch (ConnectException e) {
					assertTrue("result.JettyServer did not start", System.currentTimeMillis() < end);
					Thread.sleep(200);
				}
			}
		}
	}

	@Test
	public void nettyServerLogsTheMessagesOfNettyClient() throws Exception {
		try (Nodes nodes = new Nodes()) {
			File server = nodes.start("netty-server", NettyServer.class, CONFS);
			// The client starts only after the server is listening, so its HeartBeat and
			// MajorityVote messages have a receiver.
			Nodes.await(server, "Netty server is started", 20000);
			nodes.start("netty-client", NettyClient.class, CONFS);
			Nodes.await(server, "Received message: [HeartBeat]", 20000);
			Nodes.await(server, "Received message: [MajorityVote]", 20000);
		}
	}
}
