/*
 * Each scheduled run connects over local TCP to the fiscal module and reads a count from field 1
 * of variable B21. If the count is non-zero, it asks the module to resend unsent SFS packets and
 * polls until the count stops falling. It then reads the identity fields from B12 and mails a
 * summary built from further variables, and posts technical data through RestApi. For event 4 it
 * also deactivates the device's once-only schedules. Exceptions are caught and logged rather than
 * passed to the Timer, and the port is closed in the finally block.
 */
package sk.renbelix.ekasa.sheduler;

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
import sk.renbelix.ekasask.fm.db.holder.DbShedulerData;
import sk.renbelix.ekasask.restapi.client.RestApi;
import sk.renbelix.ekasask.restapi.client.entity.TechnicalData;

public class ShedulerRunnable extends TimerTask {

	private static final Logger logger = LoggerManager
			.getLogger(ShedulerRunnable.class.getName());

	/**
	 * Created once per task instance and reused by every run, which opens and closes the port
	 * around its work.
	 */
	private LowLevelFMInterfaceNoControl fmInterface;
	private DbShedulerData data;
	private int event;

	/**
	 * Builds the module interface on a TCP driver for localhost port 30000 with the CP1250
	 * charset; openPort is called in run, not here.
	 */
	public ShedulerRunnable(int event, DbShedulerData data) {
		TcpDriverSwHandshake driver = new TcpDriverSwHandshake("127.0.0.1",
				30000);
		this.fmInterface = new LowLevelFMInterfaceNoControl(driver);
		this.fmInterface.setCharset(Charset.CP1250);
		this.data = data;
		this.event = event;
	}

	public void run() {

		logger.info("SCHEDULER: Timer task started at:" + new Date()
				+ " Event: " + event);
		try {
			fmInterface.openPort();
			Date cas = new Date();
			String datum = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
					.format(cas);
			int offlinePred = 0;
			int offlinePo = 0;
			// Replies are semicolon-separated strings. A reply with fewer than two fields throws
			// ArrayIndexOutOfBoundsException, and a non-numeric field throws
			// NumberFormatException; both reach the general handler.
			offlinePred = Integer.parseInt(fmInterface.getVariable(
					data.getDeviceId(), "B21").split(";")[1]);

			// When the count is already zero, no resend is attempted and offlinePred and offlinePo
			// both stay 0.
			if (offlinePred != 0) {
				// Seeds offlinePo so the mail and technical data still carry the count if
				// getRepeat() is zero or negative and no round runs.
				offlinePo = offlinePred;
				// Runs up to getRepeat() rounds; with repeat 3 and a count stuck at 5, each round
				// resends once and ends after one delay.
				for (int i = 0; i < data.getRepeat(); i++) {
					boolean isActive = true;
					// Re-read every round, so after the loop offlinePred holds the count at the
					// start of the last round, not the first reading.
					offlinePred = Integer.parseInt(fmInterface.getVariable(
							data.getDeviceId(), "B21").split(";")[1]);
					fmInterface.sendUnsentSFSpackets(data.getDeviceId());
					int lastCount = offlinePred;
					// Waits until the count stops falling, that is, it equals or exceeds the value
					// read on the previous poll, or reaches 0; it keeps polling while the count is
					// still dropping.
					while (isActive) {
						// The delay is in seconds. Trace: start 10, polls 7, 3, 3: 7<10 and 3<7
						// continue, 3>=3 stops, leaving offlinePo 3.
						Thread.sleep(data.getDelay() * 1000);
						offlinePo = Integer.parseInt(fmInterface.getVariable(
								data.getDeviceId(), "B21").split(";")[1]);

						if (offlinePo >= lastCount) {
							isActive = false;
						}
						lastCount = offlinePo;
						if (offlinePo == 0) {
							isActive = false;
						}
					}
					// A zero count ends the rounds early, since no packets remain to resend.
					if (offlinePo == 0) {
						break;
					}
				}
			}

			String[] identData = fmInterface
					.getVariable(data.getDeviceId(), "B12").split(";");

			logger.info("SCHEDULER: Sending mail ...");

			// Mail errors are caught here so that technical data is still posted and the event 4
			// deactivation can still run.
			try {
				Mail.createMail(data, data.getEmail(),
						generateSubject(identData, offlinePo),
						generateContent(datum, identData, offlinePred,
								offlinePo));
			} catch (Exception e) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				logger.error("SCHEDULER: : " + sw.toString());
			}

			// The same timestamp is reformatted year-first for technical data; the mail body used
			// the day-first form.
			datum = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cas);
			logger.info("SCHEDULER: Sending mail OK!");

			logger.info("SCHEDULER: Sending technical data ...");
			RestApi.callTechnicalDataApi(generateContentTechnicalData(datum,
					identData, offlinePred, offlinePo));
			logger.info("SCHEDULER: Sending technical data OK!");

			// Reached only if every step above completed without throwing outside the mail block.
			if (event == 4) {
				logger.info("SCHEDULER: Deactivating once run scheduler, fmId: "
						+ data.getDeviceId());

				SchedulerMemory schedulerMemory = new SchedulerMemory();
				schedulerMemory.deactivateOnlyOnceShedules(data.getDeviceId());
			}

		} catch (Pegas06FMException e) {
			// Only the module's error code is logged, not the stack trace.
			logger.error("SCHEDULER: Error communicating with FM! ("
					+ e.getErrorCode() + ")");
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			logger.error("SCHEDULER: General error: " + sw.toString());
		} finally {
			// The port is closed after every run, whether it succeeded or not.
			try {
				fmInterface.closePort();
			} catch (Exception e) {
				logger.error("SCHEDULER: Error closing port: " + e.getMessage());
			}
		}

		logger.info("SCHEDULER: Timer task finished at:" + new Date());
	}

	/**
	 * Joins B12 fields 1 and 2, appending ";offline+" while offlinePo is above zero; fields a and
	 * b with count 3 give "a;b;offline+".
	 */
	private String generateSubject(String[] ident, int offlinePo) {
		if (offlinePo > 0) {
			return ident[1] + ";" + ident[2] + ";offline+";
		} else {
			return ident[1] + ";" + ident[2];
		}

	}

	/**
	 * Reads nine variables, splits each on semicolons and copies fixed fields into the builder.
	 * Several flags are constant strings, and offlinePo fills both the offline receipt count and
	 * the unsent SFS counter. A short reply throws an index exception up to run, which skips the
	 * event 4 step.
	 */
	private TechnicalData generateContentTechnicalData(String datum,
			String[] ident, int offlinePred, int offlinePo)
			throws Pegas06FMException {
		String[] E21 = fmInterface.getVariable(data.getDeviceId(), "E21")
				.split(";");
		String[] B81 = fmInterface.getVariable(data.getDeviceId(), "B81")
				.split(";");
		String[] B91 = fmInterface.getVariable(data.getDeviceId(), "B91")
				.split(";");
		String[] B31 = fmInterface.getVariable(data.getDeviceId(), "B31")
				.split(";");
		String[] E31 = fmInterface.getVariable(data.getDeviceId(), "E31")
				.split(";");
		String[] B11 = fmInterface.getVariable(data.getDeviceId(), "B11")
				.split(";");
		String[] F71 = fmInterface.getVariable(data.getDeviceId(), "F71")
				.split(";");
		String[] F41 = fmInterface.getVariable(data.getDeviceId(), "F41")
				.split(";");
		String[] B92 = fmInterface.getVariable(data.getDeviceId(), "B92")
				.split(";");

		TechnicalData technicalData = new TechnicalData.Builder()
				.setCHDU_SN(E31[1]).setCHDU_VERSION(B11[2]).setCHDUState(B81[1])
				.setAutoCutterError("false").setAUTH_EXPIRATION(B31[1])
				.setCoverOpen("false").setCreationDate(datum).setDKP(ident[2])
				.setEndOfPaper("false").setICO(E31[2]).setIsOnline("true")
				.setLICENSE_EXPIRATION(B91[2])
				.setOFFLINE_RECEIPT_COUNT(String.valueOf(offlinePo))
				.setPaperNearToEnd("false").setPPEKK_VERSION(F71[4])
				.setPPEKKState(B81[2]).setPrinterColsPerLine(F41[3])
				.setPrinterResponseError("false").setPrinterSpeed(F41[2])
				.setPrinterType(F41[1])
				.setUnsendedMessageCounterSFS(String.valueOf(offlinePo))
				.setReceiptNumberDaily(E21[1]).setReceiptNumberEKasa(E21[2])
				.setAuthAlert(B92[1]).setChduSpaceAlert(B92[2])
				.setChduExpirationAlert(B92[3]).build();

		return technicalData;
	}

	/**
	 * The first lines are the timestamp, B12 fields 3, 7, 4 and 5, the before and after counts,
	 * and the event. Three starred sections follow; the third appends the raw replies of B51, F11,
	 * E31 and F92 without splitting them.
	 */
	private String generateContent(String datum, String[] ident,
			int offlinePred, int offlinePo) throws Pegas06FMException {
		String B51 = fmInterface.getVariable(data.getDeviceId(), "B51");
		String F11 = fmInterface.getVariable(data.getDeviceId(), "F11");
		String E31 = fmInterface.getVariable(data.getDeviceId(), "E31");
		String F92 = fmInterface.getVariable(data.getDeviceId(), "F92");
		String F71 = fmInterface.getVariable(data.getDeviceId(), "F71");
		String B11 = fmInterface.getVariable(data.getDeviceId(), "B11");
		String E21 = fmInterface.getVariable(data.getDeviceId(), "E21");
		String B31 = fmInterface.getVariable(data.getDeviceId(), "B31");

		StringBuilder builder = new StringBuilder();
		builder.append(datum).append("\n");
		builder.append(ident[3]).append("\n");
		builder.append(ident[7]).append(", ").append(ident[4]).append(" ")
				.append(ident[5]).append("\n");
		builder.append("offline-pred-").append(offlinePred).append("\n");
		builder.append("offline-po-").append(offlinePo).append("\n");
		builder.append("event-").append(event);
		builder.append("\n\n");
		builder.append("1**********").append("\n");
		builder.append("CHDU: ").append(E31.split(";")[1]).append("\n");
		builder.append("CHDU: ").append(B11.split(";")[2]).append("\n");
		builder.append("PPEKK: ").append(F71.split(";")[4]).append("\n");
		builder.append("FM: ").append(F71.split(";")[1]).append("\n");
		builder.append("UI: ").append(F71.split(";")[3]).append("\n");
		builder.append("2**********").append("\n");
		builder.append("PčD: ").append(E21.split(";")[2]).append("\n");
		builder.append("Expirácia: ").append(B31.split(";")[1]).append("\n");
		builder.append("3**********").append("\n");
		builder.append(B51).append("\n");
		builder.append(F11).append("\n");
		builder.append(E31).append("\n");
		builder.append(F92).append("\n");

		return builder.toString();
	}

}
