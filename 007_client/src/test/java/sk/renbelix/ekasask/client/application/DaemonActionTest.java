package sk.renbelix.ekasask.client.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InvalidClassException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

import sk.renbelix.eKasaSK.lib.Pegas06FMException;
import sk.renbelix.ekasask.PPEKKInfo;
import sk.renbelix.ekasask.client.packet.AbstractPacketRequest;
import sk.renbelix.ekasask.client.packet.AbstractPacketResponse;
import sk.renbelix.ekasask.client.packet.CfgQuorionBridgeRequest;
import sk.renbelix.ekasask.client.packet.ChduConnectRequest;
import sk.renbelix.ekasask.client.packet.ChduDisconnectRequest;
import sk.renbelix.ekasask.client.packet.ConfigEthRequest;
import sk.renbelix.ekasask.client.packet.ConfigEthResponse;
import sk.renbelix.ekasask.client.packet.CreateChduIndexRequest;
import sk.renbelix.ekasask.client.packet.GetCertificateValidRequest;
import sk.renbelix.ekasask.client.packet.GetChduInfoRequest;
import sk.renbelix.ekasask.client.packet.GetChduInfoResponse;
import sk.renbelix.ekasask.client.packet.GetChduStateRequest;
import sk.renbelix.ekasask.client.packet.GetChduStateResponse;
import sk.renbelix.ekasask.client.packet.GetConfigurationInfoRequest;
import sk.renbelix.ekasask.client.packet.GetConfigurationInfoResponse;
import sk.renbelix.ekasask.client.packet.GetOtherPacketCountFromChduRequest;
import sk.renbelix.ekasask.client.packet.GetOtherPacketFromChduRequest.PacketType;
import sk.renbelix.ekasask.client.packet.GetOtherPacketFromChduResponse;
import sk.renbelix.ekasask.client.packet.GetPpekkInfoRequest;
import sk.renbelix.ekasask.client.packet.GetPpekkInfoResponse;
import sk.renbelix.ekasask.client.packet.GetPpekkRs232PortRequest;
import sk.renbelix.ekasask.client.packet.GetPpekkRs232PortResponse;
import sk.renbelix.ekasask.client.packet.GetSwIdRequest;
import sk.renbelix.ekasask.client.packet.GetUnsendedMessageRequest;
import sk.renbelix.ekasask.client.packet.LoadPacketFromChduRequest;
import sk.renbelix.ekasask.client.packet.PrintLastReceiptCopyMessageRequest;
import sk.renbelix.ekasask.client.packet.PrintUnsendedMessageRequest;
import sk.renbelix.ekasask.client.packet.SendUnsendedMessageRequest;
import sk.renbelix.ekasask.client.packet.SendUpgradeRequest;
import sk.renbelix.ekasask.client.packet.SetAuthenticationRequest;
import sk.renbelix.ekasask.client.packet.SetChduPortRequest;
import sk.renbelix.ekasask.client.packet.SetIdentityRequest;
import sk.renbelix.ekasask.client.packet.SetProxyRequest;
import sk.renbelix.ekasask.client.packet.SynchronizeRequest;
import sk.renbelix.ekasask.client.server.Server;
import stubs.chdu.ConverterStandIn;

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

	/** Connection: a server that answers the init sequence without the acknowledgement leaves the client disconnected. */
	@Test
	public void initNotAcknowledged() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			worker.submit(() -> {
				try (Socket s = server.accept()) {
					s.getInputStream().readNBytes(Server.INIT_SEQUENCE.length);
					s.getOutputStream().write(0x15);
				}
				return null;
			});
			Configuration cfg = new Configuration();
			cfg.setServerAddress("127.0.0.1");
			cfg.setServerPort(server.getLocalPort());
			client.setConfiguration(cfg);
			client.connect();
			assertFalse(controller.isServerConnected());
			assertFalse(client.isConnected());
		}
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

		// the port set is stored in the PPEKK configuration the window reloads
		String connection = "TCP:127.0.0.1|" + freePort() + ":921600";
		SetChduPortRequest setPort = SetChduPortRequest.getInstance(1);
		setPort.setConnectionString(connection);
		assertEquals(0L, send(setPort).getErrorCode());
		GetConfigurationInfoResponse config = (GetConfigurationInfoResponse) send(GetConfigurationInfoRequest.getInstance(1));
		assertEquals(0L, config.getErrorCode());
		assertTrue(config.getConfiguration(), config.getConfiguration().contains(connection));

		assertEquals(0L, send(ChduDisconnectRequest.getInstance(1)).getErrorCode());
		assertChduNotReady(send(SynchronizeRequest.getInstance(1)));
	}

	/** Identification tab: identity and authentication set-up are refused while the CHDU is not ready. */
	@Test
	public void identityAndAuthenticationSetUp() throws Exception {
		SetIdentityRequest identity = SetIdentityRequest.getInstance(1);
		identity.setXml("<identity/>");
		assertChduNotReady(send(identity));

		SetAuthenticationRequest auth = SetAuthenticationRequest.getInstance(1);
		auth.setXml("<authentication/>");
		auth.setPassword("password");
		assertChduNotReady(send(auth));
	}

	/** User functions tab: the SFS and receipt packets need the CHDU; the certificate needs authentication data. */
	@Test
	public void userFunctionPackets() throws Exception {
		assertChduNotReady(send(GetUnsendedMessageRequest.getInstance(1)));
		assertChduNotReady(send(SendUnsendedMessageRequest.getInstance(1)));
		PrintUnsendedMessageRequest print = PrintUnsendedMessageRequest.getInstance(1);
		print.setDateFrom("01.01.2026 00:00:00");
		print.setDateTo("31.12.2026 23:59:59");
		assertChduNotReady(send(print));
		assertChduNotReady(send(PrintLastReceiptCopyMessageRequest.getInstance(1)));
		assertChduNotReady(send(CreateChduIndexRequest.getInstance(1)));

		AbstractPacketResponse certificate = send(GetCertificateValidRequest.getInstance(1));
		assertEquals(3L, certificate.getErrorCode());
		assertEquals(22L, certificate.getErrorCodeEkasa());
	}

	/** Service functions tab: SWID and CHDU packet reads fail without a CHDU, each with its handler's code. */
	@Test
	public void serviceFunctionPackets() throws Exception {
		assertChduNotReady(send(GetSwIdRequest.getInstance(1)));
		SendUpgradeRequest upgrade = SendUpgradeRequest.getInstance(1);
		upgrade.setUpgrade(new byte[] { 1, 2, 3 });
		assertChduNotReady(send(upgrade));

		AbstractPacketResponse load = send(LoadPacketFromChduRequest.getInstance(1, "1"));
		assertEquals(3L, load.getErrorCode());
		assertEquals(-1111111L, load.getErrorCodeEkasa());

		AbstractPacketResponse count = send(GetOtherPacketCountFromChduRequest.getInstance(1, PacketType.index));
		assertEquals(3L, count.getErrorCode());
		assertEquals(-1111111L, count.getErrorCodeEkasa());
	}

	/** FM and Devices tabs: VAT payer and VAT rates read back through variables 151 and F91; printer type is taken. */
	@Test
	public void fiscalModuleSetUp() throws Exception {
		FiscalModule fm = new FiscalModule("127.0.0.1", port, 1);
		fm.setParams(true);
		assertEquals("0", fm.getVariable("151").split(";")[2]);
		fm.setParams(false);
		assertEquals("1", fm.getVariable("151").split(";")[2]);

		fm.setPrinterType(9, 3);
		fm.setAllVat(20, 1, 10, 2, 0, 3, 0, 0, 0, 0);
		// levels A-C as sent, D and E cancelled (type 0), F-H untouched
		assertTrue(fm.getVariable("F91"), fm.getVariable("F91").startsWith("F91;20;BASED;10;REDUCED;0;FREE;X;X;X;X;X;X;X;X;X;X;"));
	}

	/** Header tab: the six header lines of a fresh daemon read empty; setting one needs the printer behind the CHDU. */
	@Test
	public void headerTexts() throws Exception {
		FiscalModule fm = new FiscalModule("127.0.0.1", port, 1);
		for (int i = 1; i <= 6; i++) {
			assertEquals("F3" + i + ";", fm.getVariable("F3" + i));
		}
		try {
			fm.setHeader("1", "2", "3", "4", "5", "6");
			fail("header set without a printer");
		} catch (Pegas06FMException expected) {
			// the daemon measures each line on the printer, which comes with the CHDU
		}
	}

	/** Tray proxy item: the daemon keeps the proxy until it is switched off, and reports it in the CHDU state. */
	@Test
	public void proxySwitchedOnAndOff() throws Exception {
		assertEquals(0L, send(SetProxyRequest.getInstance(1, true, "127.0.0.1", 3128)).getErrorCode());
		assertTrue(((GetChduStateResponse) send(GetChduStateRequest.getInstance(1))).isProxy());
		assertEquals(0L, send(SetProxyRequest.getInstance(1, false, "127.0.0.1", 3128)).getErrorCode());
		assertFalse(((GetChduStateResponse) send(GetChduStateRequest.getInstance(1))).isProxy());
	}

	/** CHDU tab, ETH module: the daemon sets the converter's new port and MAC and reads its settings back. */
	@Test
	public void ethModuleConfigured() throws Exception {
		int converter = new ConverterStandIn(0).start();
		ConfigEthRequest eth = ConfigEthRequest.getInstance(1);
		eth.setIpAddress("127.0.0.1");
		eth.setPort(converter);
		eth.setNewPort(5556);
		eth.setNewMac("02:00:00:00:00:02");
		ConfigEthResponse answer = (ConfigEthResponse) send(eth);
		assertEquals(0L, answer.getErrorCode());
		assertEquals("127.0.0.1", answer.getIpAddress().trim());
		assertEquals("5556", answer.getPort());
		assertEquals("02:00:00:00:00:02", answer.getMacAddress().trim());

		// without the converter's address nothing is contacted
		assertEquals(1L, send(ConfigEthRequest.getInstance(1)).getErrorCode());
	}

	/** CHDU tab, ETH module: a converter that does not answer is reported as an error, not as set. */
	@Test
	public void ethModuleUnreachable() throws Exception {
		ConfigEthRequest eth = ConfigEthRequest.getInstance(1);
		eth.setIpAddress("127.0.0.1");
		eth.setPort(freePort());
		eth.setNewPort(5556);
		assertEquals(1L, send(eth).getErrorCode());
	}

	/** CHDU tab with -bridge=quorion: the bridge set-up (Gimex printer, 57600 Bd) lands in the daemon's PPEKK configuration. */
	@Test
	public void quorionBridgeSetUp() throws Exception {
		assertEquals(0L, send(CfgQuorionBridgeRequest.getInstance(1)).getErrorCode());
		String config = ((GetConfigurationInfoResponse) send(GetConfigurationInfoRequest.getInstance(1))).getConfiguration();
		assertTrue(config, config.contains("Gimex"));
		// the PPEKK store lies in the daemon's working directory
		assertTrue(new File(dir, "ppekk_1.ini").isFile());
	}

	/** User functions tab, FM reports: each reaches the daemon, which needs the CHDU and keeps its error 7 in B51. */
	@Test
	public void fiscalModuleReports() throws Exception {
		FiscalModule fm = new FiscalModule("127.0.0.1", port, 1);
		Date today = new Date();
		assertPpekkError(() -> fm.printReport('X', 1), fm);
		assertPpekkError(() -> fm.printIntervalFPD(1, today, today), fm);
		assertPpekkError(() -> fm.printJournalStructU("1234567/8901"), fm);
		assertPpekkError(() -> fm.printJournalStructD('A', today, today), fm);
		assertPpekkError(() -> fm.setLicense("0000"), fm);
	}

	/** Packet data: a map of CHDU packets comes back as sent, a map carrying another class is refused. */
	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void otherPacketDataAcceptsOnlyPacketMaps() throws Exception {
		Map<Integer, String> packets = new HashMap<Integer, String>();
		packets.put(1, "AAEC");
		GetOtherPacketFromChduResponse sent = GetOtherPacketFromChduResponse.getInstance(1);
		sent.setData(packets);
		assertEquals(packets, GetOtherPacketFromChduResponse.getInstance(1, sent.serializeParam()).getData());

		Map other = new HashMap();
		other.put(1, new Date());
		sent.setData(other);
		GetOtherPacketFromChduResponse received = GetOtherPacketFromChduResponse.getInstance(1, sent.serializeParam());
		assertThrows(InvalidClassException.class, received::getData);
	}

	private static void assertPpekkError(ThrowingRunnable action, FiscalModule fm) throws Exception {
		assertEquals(-3, assertThrows(Pegas06FMException.class, action).getErrorCode());
		assertEquals("7", fm.getVariable("B51").split(";")[1]);
	}

	private static void assertChduNotReady(AbstractPacketResponse response) {
		assertEquals(3L, response.getErrorCode());
		assertEquals(7L, response.getErrorCodeEkasa());
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
