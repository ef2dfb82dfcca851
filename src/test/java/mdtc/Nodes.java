/*
 * Launches each main in a child JVM that uses the same java binary and classpath as the tests,
 * with stdout and stderr merged into DIR/<name>.log; tests then poll these logs with await and
 * read. Processes are kept in start order, so waitForLast means the most recent start, and close
 * ends them all. Static helpers add an in-process listener, concurrent senders and derived system
 * confs.
 */
package mdtc;

import static org.junit.Assert.fail;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import mdtc.api.http.NettyServer;
import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.message.IMessage;
import mdtc.impl.proxy.AbstractNodeProxy;

/**
 * Starts the programs' mains as processes, each logging to its own file, and stops them.
 */
public class Nodes implements AutoCloseable {
	/**
	 * Relative to the test JVM's working directory; logs and generated confs land here, and
	 * reusing a name overwrites its log.
	 */
	public static final File DIR = new File("target/e2e");

	private final List<Process> processes = Lists.newArrayList();

	public File start(String name, Class<?> main, String... args) throws IOException {
		return start(new File("."), name, main, args);
	}

	public File start(File workDir, String name, Class<?> main, String... args) throws IOException {
		DIR.mkdirs();
		// Made absolute so the path still holds when the child runs in another working directory.
		File log = new File(DIR, name + ".log").getAbsoluteFile();
		List<String> command = Lists.newArrayList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), main.getName());
		command.addAll(Lists.newArrayList(args));
		// Output goes to a file rather than a pipe, so a chatty child never blocks on an unread
		// buffer.
		processes.add(new ProcessBuilder(command).directory(workDir)
				.redirectErrorStream(true).redirectOutput(log).start());
		return log;
	}

	/**
	 * Listens on a node's address in this process, queueing what it receives.
	 */
	public static NettyServer listen(NodeID node, final BlockingQueue<IMessage> received) {
		NettyServer server = new NettyServer(new AbstractNodeProxy() {
			@Override
			public void onReceived(IMessage message) {
				received.add(message);
			}
		});
		server.start(node.getAddress());
		return server;
	}

	public interface Sender {
		void send(int thread) throws Exception;
	}

	/**
	 * Runs the sender on that many threads at once and waits for them all.
	 */
	public static void together(int threads, final Sender sender) throws InterruptedException {
		List<Thread> senders = Lists.newArrayList();
		for (int t = 0; t < threads; t++) {
			final int thread = t;
			senders.add(new Thread() {
				@Override
				public void run() {
					try {
						sender.send(thread);
					} catch (Exception e) {
						// The failure ends only that thread; join does not rethrow it, so together
						// still returns normally.
						throw new RuntimeException(e);
					}
				}
			});
		}
		// Every thread starts before any is joined, so the sends overlap.
		for (Thread thread : senders)
			thread.start();
		for (Thread thread : senders)
			thread.join();
	}

	/**
	 * Returns the exit code of the most recently started process, blocking until that process
	 * ends.
	 */
	public int waitForLast() throws InterruptedException {
		return processes.get(processes.size() - 1).waitFor();
	}

	public static String read(File log) throws IOException {
		return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Rereads the whole log every 100 ms. With a zero or negative timeout it checks once and then
	 * fails, printing the log.
	 */
	public static void await(File log, String text, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!read(log).contains(text)) {
			if (System.currentTimeMillis() > end) {
				fail("'" + text + "' not in " + log + ":\n" + read(log));
			}
			Thread.sleep(100);
		}
	}

	/**
	 * Writes a system conf: the shipped one plus the given lines.
	 */
	public static String systemConf(String name, String... lines) throws IOException {
		DIR.mkdirs();
		List<String> all = Files.readAllLines(new File("conf/system.conf").toPath());
		all.addAll(Lists.newArrayList(lines));
		File file = new File(DIR, name);
		Files.write(file.toPath(), all);
		return file.getPath();
	}

	@Override
	public void close() throws Exception {
		// Destroys every process first so they all stop together, then waits so that none outlives
		// this test.
		for (Process process : processes) {
			process.destroy();
		}
		for (Process process : processes) {
			process.waitFor();
		}
	}
}
