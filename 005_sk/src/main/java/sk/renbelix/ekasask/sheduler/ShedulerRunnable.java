/*
 * Runs one stored schedule entry as a timer task against the local fiscal module, which is reached
 * over TCP at the daemon's superserver port. run() picks the job from data.getType(). One job
 * resends unsent offline packets and then posts a technical-data snapshot through the REST client.
 * The other sets all VAT rates from the stored data. Each job opens fmInterface first and closes
 * it in its finally block through closePort(). The schedule record is deleted only on the success
 * path: for one-time events after the technical-data post, and always after a VAT change.
 */
package sk.renbelix.ekasask.sheduler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.eKasaSK.lib.Charset;
import sk.renbelix.eKasaSK.lib.LowLevelFMInterfaceNoControl;
import sk.renbelix.eKasaSK.lib.Pegas06FMException;
import sk.renbelix.eKasaSK.lib.communication.TcpDriverSwHandshake;
import sk.renbelix.ekasask.fm.Daemon;
import sk.renbelix.ekasask.fm.common.Function;
import sk.renbelix.ekasask.fm.db.holder.DbShedulerData;
import sk.renbelix.ekasask.restapi.client.RestApi;
import sk.renbelix.ekasask.restapi.client.entity.TechnicalData;

public class ShedulerRunnable extends TimerTask {

	private static final Logger logger = LoggerManager.getLogger(ShedulerRunnable.class.getName());
	/**
	 * Built once per task instance; opened at the start of each job and closed by closePort() when
	 * the job ends.
	 */
	private LowLevelFMInterfaceNoControl fmInterface;
	private DbShedulerData data;
	private SchedulerEvent event;

	/**
	 * Only prepares the driver and interface; no connection is made until a job calls openPort().
	 * The CP1250 charset is set before any variable is read.
	 */
	public ShedulerRunnable(SchedulerEvent event, DbShedulerData data) {
		TcpDriverSwHandshake driver = new TcpDriverSwHandshake("127.0.0.1", Daemon.getInstance().getSuperserverPort());
		this.fmInterface = new LowLevelFMInterfaceNoControl(driver);
		this.fmInterface.setCharset(Charset.CP1250);
		this.data = data;
		this.event = event;
	}

	/**
	 * Reads the offline counter, runs up to data.getRepeat() resend rounds while it stays
	 * non-zero, then sends technical data built from the final count.
	 */
	private void runTechnicalDataShedule() {
		logger.info("SCHEDULER: Timer task started at:" + new Date() + " Event: " + event);
		try {
			fmInterface.openPort();

			Date cas = new Date();
			String datum = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(cas);

			int offlineCountBefore = 0;
			int offlineCountAfter = 0;

			// The counter is field 1 of the ';'-split B21 response. A non-numeric field throws
			// NumberFormatException, which lands in the general catch and skips the REST call.
			offlineCountBefore = Integer.parseInt(fmInterface.getVariable(data.getDeviceId().intValue(), "B21").split(";")[1]);

			if (offlineCountBefore != 0) // start resending offline data
			{
				offlineCountAfter = offlineCountBefore;
				// Each round re-reads the counter, asks the module to resend unsent packets, then
				// polls until the count stops falling.
				for (int i = 0; i < data.getRepeat(); i++) {
					boolean isActive = true;
					offlineCountBefore = Integer.parseInt(fmInterface.getVariable(data.getDeviceId().intValue(), "B21").split(";")[1]);

					fmInterface.sendUnsentSFSpackets(data.getDeviceId());
					int lastCount = offlineCountBefore;

					// Polling stops when a reading is not lower than the previous one, or reaches
					// 0. Example with delay 5 and a start of 10: after 5 s it reads 6 and
					// continues; after another 5 s it reads 6 again, and since 6 >= 6 the round
					// ends.
					while (isActive) {
						Thread.sleep(data.getDelay() * 1000);
						offlineCountAfter = Integer.parseInt(fmInterface.getVariable(data.getDeviceId().intValue(), "B21").split(";")[1]); // offlineCount after data has been send
						if (offlineCountAfter >= lastCount) isActive = false;
						lastCount = offlineCountAfter;
						if (offlineCountAfter == 0) isActive = false;
					}
					// An empty queue ends the rounds early; otherwise the loop moves on to the
					// next round.
					if (offlineCountAfter == 0) break;
				}
			} // end of resending offline data
			logger.info("SCHEDULER: Sending technical data ...");
			// By now offlineCountBefore holds the reading from the start of the last round, not
			// the first reading. The payload itself carries only offlineCountAfter.
			if (RestApi.callTechnicalDataApi(generateContentTechnicalData(datum, offlineCountBefore, offlineCountAfter))) {
				logger.info("SCHEDULER: Sending technical data : OK!");
			} else {
				logger.info("SCHEDULER: Sending technical data : ERROR!");
			}

			// A failed REST call is only logged, so a one-time schedule is still deleted
			// afterwards. Recurring events keep their record.
			if (event == SchedulerEvent.PPEKK_ONCE) {
				logger.info("SCHEDULER: Deactivating once run scheduler, fmId: " + data.getDeviceId() + " schedulerId: " + data.getSchedulerId());
				Function.memory.open();
				Function.memory.deleteSchedule(data.getSchedulerId());
				Function.memory.close();
			}
		} catch (Pegas06FMException e) {
			logger.error("SCHEDULER: Error communicating with FM! (" + e.getErrorCode() + ")");
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			logger.error("SCHEDULER: General error: " + sw.toString());
		} finally {
			closePort();
		}
		logger.info("SCHEDULER: Timer task finished at:" + new Date());
	}


	/**
	 * data.getData() must hold at least eight CRLF-separated lines, each with at least three ';'
	 * fields; fields 1 and 2 of each line go to setAllVats together with data.getTime(). Fewer
	 * lines or fields throw ArrayIndexOutOfBoundsException into the general catch. The schedule is
	 * then kept.
	 */
	private void runVatChange() {
		logger.info("SCHEDULER: Timer task started at:" + new Date() + " Event: " + event);
		try {
			fmInterface.openPort();
			String[] values = data.getData().split("\r\n");
			logger.info("Nastavujem DPH: " + data.getData());
			// set VAT
			fmInterface.setAllVats(data.getDeviceId().intValue(), "Pegas006", values[0].split(";")[1], values[0].split(";")[2], values[1].split(";")[1], values[1].split(";")[2], values[2].split(";")[1], values[2].split(";")[2], values[3].split(";")[1], values[3].split(";")[2], values[4].split(";")[1], values[4].split(";")[2], values[5].split(";")[1], values[5].split(";")[2], values[6].split(";")[1], values[6].split(";")[2], values[7].split(";")[1], values[7].split(";")[2], data.getTime());
			// end of set VAT
			logger.info("Nastavenie DPH ukoncene OK!");
			// These steps run only after setAllVats returns normally, so a failed VAT change
			// leaves both the schedule record and Function.futureDateForVat untouched.
			Function.memory.open();
			Function.memory.deleteSchedule(data.getSchedulerId());
			Function.memory.close();
			Function.futureDateForVat = "0;X;X;X;X;X;X;X;X;X;X;X;X;X;X;X;X";
		} catch (Pegas06FMException e) {
			logger.error("SCHEDULER: Error communicating with FM! (" + e.getErrorCode() + ")");
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			logger.error("SCHEDULER: General error: " + sw);
		} finally {
			closePort();
		}
		logger.info("SCHEDULER: Timer task finished at:" + new Date());
	}

	/**
	 * Types with no matching case do nothing, and the port is never opened for them.
	 */
	public void run() {
		switch (data.getType()) {
		case technicalData:
			runTechnicalDataShedule();
			break;
		case vatChange:
			runVatChange();
			break;
		}
	}

	/**
	 * Joins ident fields 1 and 2, adding ";offline+" when the count is positive. For example,
	 * ident {"a","X","Y"} with count 3 gives "X;Y;offline+".
	 */
	private String generateSubject(String[] ident, int offlineCount) {
		if (offlineCount > 0) return ident[1] + ";" + ident[2] + ";offline+";
		else return ident[1] + ";" + ident[2];
	}

	/**
	 * Reads ten module variables, splits each on ';' and copies fixed field indices into the
	 * builder. Printer and cover flags are fixed strings rather than readings. Both the offline
	 * receipt count and the unsent SFS counter take the after value.
	 */
	private TechnicalData generateContentTechnicalData(String datum, int before, int after) throws Pegas06FMException {
		String[] E21, B81, B91, B31, E31, B11, F71, F41, B92, B12;
		E21 = fmInterface.getVariable(data.getDeviceId(), "E21").split(";");
		B81 = fmInterface.getVariable(data.getDeviceId(), "B81").split(";");
		B91 = fmInterface.getVariable(data.getDeviceId(), "B91").split(";");
		B31 = fmInterface.getVariable(data.getDeviceId(), "B31").split(";");  // autorisation expiration
		E31 = fmInterface.getVariable(data.getDeviceId(), "E31").split(";");  // chdu sn
		B11 = fmInterface.getVariable(data.getDeviceId(), "B11").split(";");  // chdu details
		F71 = fmInterface.getVariable(data.getDeviceId(), "F71").split(";");
		F41 = fmInterface.getVariable(data.getDeviceId(), "F41").split(";");
		B92 = fmInterface.getVariable(data.getDeviceId(), "B92").split(";");
		B12 = fmInterface.getVariable(data.getDeviceId(), "B12").split(";");
		return new TechnicalData.Builder().setCorporateBodyFullName(B12[1]).setOrganizationUnitName(B12[10])
				.setMunicipality(B12[7]).setStreetName(B12[4]).setBuildingNumber(B12[5])
				.setPropertyRegistrationNumber(B12[6]).setPostalCode(B12[8]).setCashRegisterType(B12[3])
				.setChduMemoryState(B11[6] + "|" + B11[7]).setCHDU_SN(E31[1]).setCHDU_VERSION(B11[2])
				.setCHDUState(B81[1]).setAutoCutterError("false").setAUTH_EXPIRATION(B31[1]).setCoverOpen("false")
				.setCreationDate(datum).setDKP(B12[2]).setEndOfPaper("false").setICO(E31[2]).setDIC(E31[3])
				.setICDPH(E31[5]).setIsOnline("true").setLICENSE_EXPIRATION(B91[3])
				.setOFFLINE_RECEIPT_COUNT("" + after).setPaperNearToEnd("false")
				.setPPEKK_VERSION(F71[4]).setPPEKKState(B81[2]).setPrinterColsPerLine(F41[3]).
				setPrinterResponseError("false").setPrinterSpeed(F41[2]).setPrinterType(F41[1]).
				setUnsendedMessageCounterSFS("" + after).setReceiptNumberDaily(E21[1]).
				setReceiptNumberEKasa(E21[2]).setLICENSE_EXPIRATION(B92[5]).
				setAuthAlert(B92[1]).setChduSpaceAlert(B92[2]).setChduExpirationAlert(B92[3]).build();
	}

	/**
	 * Builds a plain-text report. It holds the date, ident fields 3, 7, 4 and 5, the before and
	 * after counts and the event, then selected fields. Numbered star lines separate these from
	 * the raw B51, F11, E31 and F92 responses.
	 */
	private String generateContent(String datum, String[] ident, int before, int after) throws Pegas06FMException {
		String B51, F11, E31, F92, F71, B11, E21, B31;
		B51 = fmInterface.getVariable(data.getDeviceId(), "B51");
		F11 = fmInterface.getVariable(data.getDeviceId(), "F11");
		E31 = fmInterface.getVariable(data.getDeviceId(), "E31");
		F92 = fmInterface.getVariable(data.getDeviceId(), "F92");
		F71 = fmInterface.getVariable(data.getDeviceId(), "F71");
		B11 = fmInterface.getVariable(data.getDeviceId(), "B11");
		E21 = fmInterface.getVariable(data.getDeviceId(), "E21");
		B31 = fmInterface.getVariable(data.getDeviceId(), "B31");
		StringBuilder builder = new StringBuilder();
		builder.append(datum).append("\n");
		builder.append(ident[3]).append("\n");
		builder.append(ident[7]).append(", ").append(ident[4]).append(" ").append(ident[5]).append("\n");
		builder.append("offline-pred-").append(before).append("\n");
		builder.append("offline-po-").append(after).append("\n");
		builder.append("event-").append(event).append("\n\n1**********\n");

		builder.append("CHDU: ").append(E31.split(";")[1]).append("\n");
		builder.append("CHDU: ").append(B11.split(";")[2]).append("\n");
		builder.append("PPEKK: ").append(F71.split(";")[4]).append("\n");
		builder.append("FM: ").append(F71.split(";")[1]).append("\n");
		builder.append("UI: ").append(F71.split(";")[3]).append("\n2**********\n");

		builder.append("P\ufffdD: ").append(E21.split(";")[2]).append("\n");
		builder.append("Expir\ufffdcia: ").append(B31.split(";")[1]).append("\n3**********\n");
		builder.append(B51).append("\n");
		builder.append(F11).append("\n");
		builder.append(E31).append("\n");
		builder.append(F92).append("\n");

		return builder.toString();
	}

	/** Closes the port after every run, whether it succeeded or not. */
	private void closePort() {
		try {
			// Failures are only logged, so closing can never throw out of a job's finally block.
			fmInterface.closePort();
		} catch (Exception e) {
			logger.error("SCHEDULER: Error closing port: " + e.getMessage());
		}
	}
}
