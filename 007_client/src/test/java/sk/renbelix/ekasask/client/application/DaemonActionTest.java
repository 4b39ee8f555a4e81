package sk.renbelix.ekasask.client.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sk.renbelix.ekasask.PPEKKInfo;
import sk.renbelix.ekasask.client.packet.AbstractPacketRequest;
import sk.renbelix.ekasask.client.packet.AbstractPacketResponse;
import sk.renbelix.ekasask.client.packet.ChduConnectRequest;
import sk.renbelix.ekasask.client.packet.GetChduInfoRequest;
import sk.renbelix.ekasask.client.packet.GetChduInfoResponse;
import sk.renbelix.ekasask.client.packet.GetChduStateRequest;
import sk.renbelix.ekasask.client.packet.GetChduStateResponse;
import sk.renbelix.ekasask.client.packet.GetPpekkInfoRequest;
import sk.renbelix.ekasask.client.packet.GetPpekkInfoResponse;
import sk.renbelix.ekasask.client.packet.GetPpekkRs232PortRequest;
import sk.renbelix.ekasask.client.packet.GetPpekkRs232PortResponse;

/**
 * The client's actions against a daemon started for the test class (own working directory, free
 * loopback port): packets through {@link CommunicationClient}, FM commands through
 * {@link FiscalModule}. No CHDU is attached, so CHDU actions answer with an error.
 */
public class DaemonActionTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static Process daemon;
	private static File dir;
	private static int port;

	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private Controller controller;
	private CommunicationClient client;

	@BeforeClass
	public static void startDaemon() throws Exception {
		dir = folder.newFolder("daemon");
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"--add-exports", "java.xml/com.sun.org.apache.xerces.internal.impl.dv.util=ALL-UNNAMED",
				"-Duser.timezone=Europe/Bratislava", "-Djava.awt.headless=true",
				"-cp", System.getProperty("java.class.path"),
				"sk.renbelix.ekasask.fm.Daemon", "-port:" + port, "-scheduler:false");
		pb.directory(dir);
		pb.redirectErrorStream(true);
		pb.redirectOutput(new File(dir, "daemon.log"));
		daemon = pb.start();
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end && daemon.isAlive()) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(200);
			}
		}
		throw new AssertionError("daemon did not start: "
				+ new String(Files.readAllBytes(new File(dir, "daemon.log").toPath())));
	}

	@AfterClass
	public static void stopDaemon() throws Exception {
		if (daemon != null) {
			daemon.destroy();
			if (!daemon.waitFor(10, TimeUnit.SECONDS)) {
				daemon.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
			}
		}
	}

	@Before
	public void connect() throws Exception {
		Configuration cfg = new Configuration();
		cfg.setServerAddress("127.0.0.1");
		cfg.setServerPort(port);
		cfg.setDevices(new int[] { 1 });
		cfg.setActiveDevice(1);
		controller = new Controller();
		client = new CommunicationClient(controller);
		client.setConfiguration(cfg);
		client.connect();
		assertTrue(controller.isServerConnected());
	}

	@After
	public void disconnect() {
		// a new configuration closes the open socket
		client.setConfiguration(new Configuration());
		worker.shutdownNow();
	}

	/** One packet through the client, bounded: the client itself waits without limit. */
	private AbstractPacketResponse send(AbstractPacketRequest request) throws Exception {
		return worker.submit(() -> client.send(request)).get(20, TimeUnit.SECONDS);
	}

	/** Status family: PPEKK info and CHDU state, as the status thread polls them. */
	@Test
	public void statusPacketsAreAnsweredByTheDaemon() throws Exception {
		GetPpekkInfoResponse info = (GetPpekkInfoResponse) send(GetPpekkInfoRequest.getInstance(1));
		assertEquals(0L, info.getErrorCode());
		assertEquals(PPEKKInfo.getVersion(), info.getVersion());
		assertEquals("Europe/Bratislava", info.getTimezone());

		GetChduStateResponse state = (GetChduStateResponse) send(GetChduStateRequest.getInstance(1));
		assertEquals(0L, state.getErrorCode());
		assertFalse(state.isConnected());
	}

	/** CHDU connection family: ports are listed; without a CHDU, connecting leaves it disconnected and CHDU info is an error. */
	@Test
	public void chduConnectionPackets() throws Exception {
		GetPpekkRs232PortResponse ports = (GetPpekkRs232PortResponse) send(GetPpekkRs232PortRequest.getInstance(1));
		assertEquals(0L, ports.getErrorCode());
		assertNotNull(ports.getPorts());

		ChduConnectRequest connect = ChduConnectRequest.getInstance(1);
		connect.setConnectionString("TCP:127.0.0.1|" + freePort() + ":921600");
		send(connect);
		assertFalse(((GetChduStateResponse) send(GetChduStateRequest.getInstance(1))).isConnected());

		GetChduInfoResponse info = (GetChduInfoResponse) send(GetChduInfoRequest.getInstance(1));
		assertEquals(3L, info.getErrorCode());
		assertNotEquals(0L, info.getErrorCodeEkasa());
	}

	/** FM family: the window's FiscalModule reads a variable over its own short connection. */
	@Test
	public void fiscalModuleReadsVariable() throws Exception {
		FiscalModule fm = new FiscalModule("127.0.0.1", port, 1);
		String f11 = fm.getVariable("F11");
		assertTrue(f11, f11.split(";").length > 5);
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
