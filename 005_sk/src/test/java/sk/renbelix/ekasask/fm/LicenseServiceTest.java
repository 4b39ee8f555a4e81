package sk.renbelix.ekasask.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static sk.renbelix.ekasask.fm.DaemonTest.client;
import static sk.renbelix.ekasask.fm.DaemonTest.freePort;
import static sk.renbelix.ekasask.fm.DaemonTest.start;
import static sk.renbelix.ekasask.fm.DaemonTest.stop;
import static sk.renbelix.ekasask.fm.DaemonTest.waitForPort;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sk.renbelix.eKasaSK.lib.LowLevelFMInterfaceNoControl;
import sk.renbelix.eKasaSK.lib.Pegas06FMException;
import sk.renbelix.ekasask.restapi.client.RestApi;
import sk.renbelix.ekasask.restapi.client.entity.TechnicalData;
import stubs.license.LicenseServiceStub;

/**
 * J8 (licence download and validation) and J6 (scheduled technical-data report) with the daemon
 * started as the program starts it, its settings pointing at the licence and technical-data
 * stand-in. No CHDU can be connected here: every licence check and the technical-data report first
 * ask the core for CHDU data, so the daemon's part ends there; the client half of each job is then
 * run with the daemon's settings against the same stand-in.
 */
public class LicenseServiceTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static LicenseServiceStub service;
	private static File dir;
	private static int port;
	private static Process daemon;
	private static String webUrl, localUrl;

	@BeforeClass
	public static void startDaemon() throws Exception {
		// The two base URLs below take the port this service reports once it has started.
		service = new LicenseServiceStub(0, folder.newFolder("service"));
		// The /web and /local prefixes show in the licence log which base URL a call used. The
		// first test matches on them.
		webUrl = "http://127.0.0.1:" + service.getPort() + "/web";
		localUrl = "http://127.0.0.1:" + service.getPort() + "/local";
		dir = folder.newFolder("daemon");
		// restApiUrl and restApiLocalUrl point the daemon at the same service the client half uses
		// later, so both halves write to one licence log.
		write("PPEKKConfiguration.config", "url=127.0.0.1:9/mdu/soap/services/v2\nsfsSendTimeout=2000\n"
				+ "sfsResendTimeout=3000\nchduConnectionTimeout=2000\nchduAutoreconnection=false\n"
				+ "restApiUrl=" + webUrl + "\nrestApiLocalUrl=" + localUrl + "\n");
		// device 1 set up over the FM protocol at a first start: its PPEKK store is the device file
		// by which the licence download and the default schedule find device 1 at the next start
		port = freePort();
		// This first start only registers device 1. The second start below is the daemon the tests
		// observe.
		Process setUp = start(dir, "-port:" + port, "-scheduler:false");
		waitForPort(setUp, port);
		LowLevelFMInterfaceNoControl fm = client(port);
		try {
			fm.setPCHDU(1, "1", "127.0.0.1|9");
		} finally {
			fm.closePort();
		}
		// STOP in _fm.command ends the first daemon. Its exit is awaited so the second start can
		// reuse the same port and directory.
		write("_fm.command", "STOP\n");
		assertTrue(setUp.waitFor(30, TimeUnit.SECONDS));
		// a technical-data schedule of device 1 that runs when the daemon starts
		write("Scheduler.shd", "deviceId=1\nafterDu=1\nstartPPEKK=1\nrepeat=1\ndelay=1\n");
		// This reuses the port of the first start, which is free again once that process has
		// exited.
		daemon = start(dir, "-port:" + port, "-log:A", "-fmwatcher:200");
		waitForPort(daemon, port);
	}

	@AfterClass
	public static void stopAll() throws Exception {
		// Null when startDaemon failed before this point. The guards keep teardown from hiding
		// that failure behind a NullPointerException.
		if (daemon != null) {
			stop(dir, daemon);
		}
		if (service != null) {
			service.close();
		}
	}

	/**
	 * J8: the licence download at start finds device 1 without a licence and asks the core for the
	 * CHDU serial, which fails without a CHDU, so it asks no service. Without a licence the interval
	 * report is refused; its check also needs the CHDU serial first, so it stops at the core (-3,
	 * core error kept in B51). The licence calls the daemon makes (local service, then web service)
	 * are refused by the stand-in.
	 */
	@Test
	public void licenceRefusedAndCheckedCommandsAnswerWithoutLicence() throws Exception {
		// Waiting for the SEVERE entry of the licence download means that run has reached its end
		// before the log is checked.
		String log = waitForLog("<logger>sk.renbelix.ekasask.downloadLicence.DownloadLicenseRunnable</logger>\n  <level>SEVERE</level>");
		assertTrue(log, log.contains("Licencia: Spustam prehladavac ID"));
		assertFalse(log, log.contains("Licencia: API - Local"));
		// No licence log file exists yet, so nothing from the daemon reached the service.
		assertFalse(service.getLicenseLog().exists());

		LowLevelFMInterfaceNoControl fm = client(port);
		try {
			String today = new SimpleDateFormat("ddMMyyyy").format(new Date());
			try {
				fm.executionCommand(1, 0x9C, "1", today, today);
				fail("interval report without licence");
			} catch (Pegas06FMException e) {
				assertEquals(-3, e.getErrorCode());
			}
			String[] b51 = fm.getVariable(1, "B51").split(";");
			assertEquals("B51", b51[0]);
			assertFalse("core error kept", "0".equals(b51[1]));
		} finally {
			fm.closePort();
		}

		// The RestApi base URLs are set through static setters, here to the same values as the
		// daemon's settings.
		RestApi.setLocalBaseUrl(localUrl);
		RestApi.setBaseUrl(webUrl);
		assertNull(RestApi.callLicenseLocalApi("3", "SN-LIC-1"));
		assertNull(RestApi.callLicenseApi("3", "SN-LIC-1"));
		List<String> asked = Files.readAllLines(service.getLicenseLog().toPath(), StandardCharsets.UTF_8);
		// Exactly the two calls above, local first and then web. Each is logged as path, id,
		// serial and outcome, separated by tabs.
		assertEquals(asked.toString(), 2, asked.size());
		assertTrue(asked.get(0), asked.get(0).matches(".*/local/license\t3\tSN-LIC-1\tREFUSED"));
		assertTrue(asked.get(1), asked.get(1).matches(".*/web/license\t3\tSN-LIC-1\tREFUSED"));
	}

	/**
	 * J6: the Scheduler.shd entry is imported (file gone, schedule in variable 213) and run at
	 * start; its FM client asks the unsent count (B21) first, which needs the CHDU (answer "B21;X"),
	 * so the report ends there without sending. A report built from the daemon's variables reaches
	 * the stand-in.
	 */
	@Test
	public void technicalDataScheduleImportedRunAndReportReachesService() throws Exception {
		// Waiting for the end of the task makes sure its error entry is already in the log.
		String log = waitForLog("SCHEDULER: Timer task finished");
		assertFalse(new File(dir, "Scheduler.shd").exists());
		assertTrue(log, log.contains("SCHEDULER: Timer task started"));
		// without the CHDU the unsent count is "X", which the report cannot read as a number
		assertTrue(log, log.contains("SCHEDULER: General error: java.lang.NumberFormatException: For input string: \"X\""));
		assertFalse(log, log.contains("SCHEDULER: Sending technical data"));

		LowLevelFMInterfaceNoControl fm = client(port);
		String[] e21;
		try {
			String schedules = fm.getVariable(1, "213");
			assertTrue(schedules, schedules.startsWith("213;{") && schedules.contains("\"ppekk\":true")
					&& schedules.contains("\"repeat\":1") && schedules.contains("\"deviceId\":1"));
			assertEquals("B21;X", fm.getVariable(1, "B21"));
			// Fields 1 and 2 of E21 become the daily and eKasa receipt numbers of the report.
			e21 = fm.getVariable(1, "E21").split(";");
		} finally {
			fm.closePort();
		}

		RestApi.setBaseUrl(webUrl);
		assertTrue(RestApi.callTechnicalDataApi(new TechnicalData.Builder().setCHDU_SN("SN-LIC-1")
				.setReceiptNumberDaily(e21[1]).setReceiptNumberEKasa(e21[2]).build()));
		List<String> kept = Files.readAllLines(service.getTechnicalDataFile().toPath(), StandardCharsets.UTF_8);
		// Only the last line is checked, because the file may also hold earlier reports.
		String last = kept.get(kept.size() - 1);
		assertTrue(last, last.contains("SN-LIC-1"));
	}

	private static String waitForLog(String text) throws Exception {
		// Polls every 300 ms for up to 60 s.
		long end = System.currentTimeMillis() + 60000;
		String all = "";
		while (System.currentTimeMillis() < end) {
			StringBuilder b = new StringBuilder();
			// The daemon may write several CommunicationLog_*.log files, so all of them are read
			// on each pass. listFiles gives null when the directory cannot be listed.
			File[] logs = dir.listFiles((d, n) -> n.startsWith("CommunicationLog_") && n.endsWith(".log"));
			for (File f : logs == null ? new File[0] : logs) {
				b.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
			}
			all = b.toString();
			if (all.contains(text)) {
				return all;
			}
			Thread.sleep(300);
		}
		fail("not in the daemon log: " + text);
		// fail always throws. This return exists only because the method must return a value.
		return all;
	}

	private static void write(String name, String text) throws IOException {
		Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
