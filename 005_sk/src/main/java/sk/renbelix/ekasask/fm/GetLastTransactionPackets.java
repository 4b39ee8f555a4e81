/*
 * Copies the stored packets of recent transactions from the device into files on disk. parseParams
 * accepts an optional count. doCommand sends an info request through ppekk.process to learn the
 * last transaction id, then walks back from it. For each transaction it requests five packet kinds
 * and writes each non-empty one into the CHDU_PACKETS folder, named by the transaction id plus a
 * one-letter suffix. The walk stops above id 0 or once the count is reached. Device, file and
 * store errors each return their own code.
 */
package sk.renbelix.ekasask.fm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import sk.renbelix.chdu.parameter.Transaction;
import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.internal.GetChduDataPacket;
import sk.renbelix.ekasask.command.internal.GetChduInfo;
import sk.renbelix.ekasask.command.internal.response.ChduInfoResponse;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.common.Function;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.util.Hex;

public class GetLastTransactionPackets extends FmCommand {

	private static final Logger logger = LoggerManager.getLogger(GetLastTransactionPackets.class.getName());
	/**
	 * Number of transactions to export; 0, which is also the value used when no parameter is
	 * given, means no limit.
	 */
	private int packetCount = 0;

	public GetLastTransactionPackets(EKasa eKasa, AppCommunicationDriver appCommunicationDriver, byte[] arrivedData, String[] params) {
		super(eKasa, appCommunicationDriver, arrivedData, params);

		logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(arrivedData) + " Params: " + Formatter.get().StringArrayToString(params));
	}

	@Override
	protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {

		if (ppekk == null)
			return -3;

		try {
			if (!fm.isDbOk()) {
				return -2; // ----->
			}

			byte status = parseParams();

			if (status != 0) {
				return status;// ----->
			}

			try {
				// A relative path, so the folder is created under the working directory; mkdirs
				// also creates any missing parents.
				File root = new File("CHDU_PACKETS");
				if (!root.exists()) {
					root.mkdirs();
				}

				// Lower bound of the walk: the loop runs only while the current id compares above
				// this one.
				Transaction.ID zeroTransactionId = new Transaction.ID(0, 0);

				GetChduInfo getChduInfo = GetChduInfo.getInstance();
				// Must run before getResponse, so the response carries the device's last
				// transaction id.
				ppekk.process(getChduInfo);

				ChduInfoResponse response = getChduInfo.getResponse();

				Transaction.ID transactionId = new Transaction.ID(response.getLastTransactionId());

				// walk back from the last transaction, each packet kind goes to its own file;
				// a packet count of 0 means all transactions
				int localCount = 0;
				// With a count of 2, localCount becomes 1 after the first transaction and 2 after
				// the second, matching packetCount, so the loop breaks after two transactions.
				while (zeroTransactionId.compareTo(transactionId) < 0) {

					logger.info("Reading CHDU transaction: " + transactionId.format());

					GetChduDataPacket requestLPT = GetChduDataPacket.getInstance(transactionId.format(), "lpt");
					GetChduDataPacket requestREQ = GetChduDataPacket.getInstance(transactionId.format(), "request");
					GetChduDataPacket requestRESP = GetChduDataPacket.getInstance(transactionId.format(), "response");
					GetChduDataPacket requestSTAT = GetChduDataPacket.getInstance(transactionId.format(), "status");
					GetChduDataPacket ponsetDATA = GetChduDataPacket.getInstance(transactionId.format(),
							"printer_packet_control");

					// All five requests run before any file is written, so if processing throws,
					// no file for this transaction is written.
					ppekk.process(requestLPT);
					ppekk.process(requestREQ);
					ppekk.process(requestRESP);
					ppekk.process(requestSTAT);
					ppekk.process(ponsetDATA);

					// Only responses with data are saved. The suffixes are .D for request, .R for
					// response, .S for status, .0 for lpt and .X for printer_packet_control.
					if (requestREQ.getResponse() != null && requestREQ.getResponse().getData() != null && requestREQ.getResponse().getData().length > 0) {
						File f = new File(root, transactionId.format() + ".D");
						// FileOutputStream truncates an existing file of the same name, so a rerun
						// replaces earlier contents.
						FileOutputStream fos = new FileOutputStream(f);
						fos.write(requestREQ.getResponse().getData());
						fos.close();
					}

					if (requestRESP.getResponse() != null && requestRESP.getResponse().getData() != null && requestRESP.getResponse().getData().length > 0) {
						File f = new File(root, transactionId.format() + ".R");
						FileOutputStream fos = new FileOutputStream(f);
						fos.write(requestRESP.getResponse().getData());
						fos.close();
					}

					if (requestSTAT.getResponse() != null && requestSTAT.getResponse().getData() != null && requestSTAT.getResponse().getData().length > 0) {
						File f = new File(root, transactionId.format() + ".S");
						FileOutputStream fos = new FileOutputStream(f);
						fos.write(requestSTAT.getResponse().getData());
						fos.close();
					}

					if (requestLPT.getResponse() != null && requestLPT.getResponse().getData() != null && requestLPT.getResponse().getData().length > 0) {
						File f = new File(root, transactionId.format() + ".0");
						FileOutputStream fos = new FileOutputStream(f);
						fos.write(requestLPT.getResponse().getData());
						fos.close();
					}

					if (ponsetDATA.getResponse() != null && ponsetDATA.getResponse().getData() != null && ponsetDATA.getResponse().getData().length > 0) {
						File f = new File(root, transactionId.format() + ".X");
						FileOutputStream fos = new FileOutputStream(f);
						fos.write(ponsetDATA.getResponse().getData());
						fos.close();
					}

					// The id is lowered before the count check, so the next loop test already sees
					// the lower id.
					transactionId.decrement();
					localCount++;

					if (packetCount != 0 && localCount == packetCount)
						break; // ----->
				}
				// Reached when the walk ends, either above id 0 or at the count; status is 0 here.
				return status; // ----->
			} catch (EKasaException eKasaE) {
				// The device error code is stored through setLastPPEKKError and the command
				// returns -3.
				fm.setLastPPEKKError(eKasaE.getErrorCode());
				return -3;
			} catch (IOException e) {
			}
			// Reached only after an IOException from the file writes, since every other path
			// returns earlier.
			return -47;

		} catch (FmStoreToDbException e) {
			// On a store error, the fm transaction is ended and Function.initFMDB is run on fm
			// before -2 is returned.
			fm.endTransaction();
			logger.fatal("Database error", e);
			Function.initFMDB(fm);

			return -2; // ----->
		}
	}

	@Override
	protected byte parseParams() {
		FmFiscalMemory fm = eKasa.getFm();

		switch (fm.getFmState()) {
		case 0:
		case 1:
			// Zero or one parameter is accepted.
			if (params.length > 1) {
				return Constant.FM_ERROR_PARAMETER_COUNT; // ------->
			}
			try {
				if (params.length == 0) {
					packetCount = 0;
				} else if (params.length == 1) {
					// Non-numeric text gives a bad-parameter result. A negative count is stored as
					// given; since localCount starts counting at 1, it never matches, and the walk
					// runs down to id 0 as with 0.
					packetCount = Integer.parseInt(params[0]);
				}
				return 0;
			} catch (NumberFormatException nfe) {
				return Constant.FM_ERROR_BAD_PARAMETER; // ------->
			} catch (Exception e) {
				return Constant.FM_ERROR_BAD_PARAMETER; // ------->
			}
		default:
			return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE; // ------->
		}
	}

}
