/*
 * Starts the client's Controller as a separate headless JVM in a temporary working directory. It
 * waits until "COMMCLIENT" shows in that process's log and then drives the process by writing STOP
 * to the command file. One test checks that a second instance in the same directory ends on its
 * own while the first keeps running, and that STOP then ends the first with exit code 0. The other
 * starts from a config whose device list is empty and checks that the file still holds the address
 * after STOP.
 */
package sk.renbelix.ekasask.client.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client's start in tray mode (headless: the tray icon is only kept): one instance per
 * working directory through the lock on {@code _ui.pid}, and a STOP line in {@code _ui.command}
 * ends it.
 */
public class ClientStartTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void secondInstanceRefusedAndStopEndsTheClient() throws Exception {
		File dir = folder.getRoot();
		File firstLog = new File(dir, "first.log");
		Process first = start(dir, firstLog);
		Process second = null;
		try {
			awaitStart(first, firstLog);
			assertTrue("first client did not start", first.isAlive());

			second = start(dir, new File(dir, "second.log"));
			// waitFor returns true only if the second process has ended within 30 s.
			assertTrue("second client kept running", second.waitFor(30, TimeUnit.SECONDS));
			assertTrue("first client ended", first.isAlive());

			Files.write(new File(dir, CommandSeeker.COMMAND_FILE).toPath(), "STOP\n".getBytes());
			assertTrue("STOP did not end the client", first.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, first.exitValue());
		} finally {
			// Both processes are killed even when an assertion fails, so no JVM outlives the test.
			first.destroyForcibly();
			if (second != null) {
				second.destroyForcibly();
			}
		}
	}

	@Test
	public void stopWithEmptyDeviceListSavesAndEnds() throws Exception {
		File dir = folder.getRoot();
		File config = new File(dir, "ppekk_client.config");
		// "devices=," gives a device list with no numbers in it.
		Files.write(config.toPath(), "address=127.0.0.1\nport=30000\ndevices=,\nactiveDevice=1\n".getBytes());
		File log = new File(dir, "client.log");
		Process client = start(dir, log);
		try {
			awaitStart(client, log);
			assertTrue("client did not start", client.isAlive());

			Files.write(new File(dir, CommandSeeker.COMMAND_FILE).toPath(), "STOP\n".getBytes());
			assertTrue("STOP did not end the client", client.waitFor(30, TimeUnit.SECONDS));
			// After STOP the config file must still contain the address it was started with.
			assertTrue(new String(Files.readAllBytes(config.toPath())).contains("address=127.0.0.1"));
		} finally {
			client.destroyForcibly();
		}
	}

	/** Waits up to 30 s for the status thread's first line, which comes after the start has finished. */
	private static void awaitStart(Process client, File log) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		// Ends at the deadline, when the process dies or when the marker appears. It never fails
		// by itself, so callers check isAlive afterwards.
		while (System.currentTimeMillis() < end && client.isAlive()
				&& !new String(Files.readAllBytes(log.toPath())).contains("COMMCLIENT")) {
			Thread.sleep(200);
		}
	}

	private static Process start(File dir, File log) throws Exception {
		// Uses the same java binary and class path as the test JVM, headless so that no window is
		// needed.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
				Controller.class.getName());
		pb.directory(dir);
		// Error output goes into the same log, so the marker search and a failure both show there.
		pb.redirectErrorStream(true);
		pb.redirectOutput(log);
		return pb.start();
	}
}
