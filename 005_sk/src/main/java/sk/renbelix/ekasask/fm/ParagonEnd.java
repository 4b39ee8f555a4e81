/*
 * Closes the open receipt and sends it through PPEKK. parseParams accepts states 4, 10, 20 and 34
 * with a row of 0–9 and a footer of 0–20. doCommand first requires an invoice number for faktura
 * receipts and valid VAT totals. Then, inside one database transaction, it builds the PPEKK
 * command, records a journal entry under its UUID, validates the licence, processes the command
 * and confirms the journal. On failure, fm.getDocumentSent() and ppekk.isNeedCorrection() decide
 * whether the journal is still confirmed or Function.initFMDB resets the memory.
 */
package sk.renbelix.ekasask.fm;

import java.util.Date;
import java.util.UUID;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.Correction;
import sk.renbelix.ekasask.downloadLicence.DownloadLicenseRunnable;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.common.Function;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.enums.ParagonType;
import sk.renbelix.ekasask.fm.enums.SFSError;
import sk.renbelix.ekasask.fm.util.Hex;
import sk.renbelix.ekasask.printer.utility.AbstractPrinterInterface;
import sk.renbelix.ekasask.sfs.EKasaResponseException;

/**
 * Ukončenie fiskálneho dokladu
 */
public class ParagonEnd extends FmCommand {

	private static final Logger logger = LoggerManager.getLogger(ParagonEnd.class.getName());
	private int rowNumber;
	private int graphicFooter;
	/**
	 * UUID of the built PPEKK command. It is used to confirm the journal entry on success and in
	 * the error paths that keep the receipt.
	 */
	private UUID uuid;

	public ParagonEnd(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
		super(eKasa, driver, binary, params);
		logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
	}

	@Override
	protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {

		if (ppekk == null) {
			return -3;
		}
		try {
			if (!fm.isDbOk()) {
				return -2;
			}
			byte status = parseParams();
			if (status != 0) {
				return status;
			}
			try {
				// Cleared before sending; the error handlers read it to tell whether the document
				// got through before the failure.
				fm.setDocumentSend(false);
				if (fm.getParagon().getSaleType() == ParagonType.faktura) {
					if (fm.getParagon().getInvoiceNumber() == null) {
						return SFSError.SFS_ERROR_INVOICE_NUMBER_MANDATORY_FOR_INVOICE.getInternalFmInternalCode();
					}
				}

				if (!Function.validateVATS(fm)) {
					// Returns 54 when Function.validateVATS rejects the totals; no transaction has
					// been opened at this point.
					return 54;
				}
				// A single timestamp feeds both the PPEKK format and the journal entry, so the two
				// carry the same creation time.
				Date createdDate = new Date();
				logger.info("[FMCOMMAND] DB Transaction started");
				fm.beginTransaction();
				fm.getParagon().setGraphicFooter(this.graphicFooter);
				fm.getParagon().appendBinaryData(this.binary);
				logger.info("[FMCOMMAND] GET PPEKK format receipt");
				AbstractCommand ppekkCommand = fm.getParagon().getPPEKKFormat(fm, createdDate, ppekk, logger);
				this.uuid = ppekkCommand.getUUID();
				logger.info("UUID dokladu: "+this.uuid);
				logger.info("[FMCOMMAND] JournalEntry create: start");
				// The journal entry is written before processing, so a receipt that was sent but
				// then failed can still be confirmed by its UUID.
				fm.createJournal(fm, createdDate, ppekkCommand);
				logger.info("[FMCOMMAND] JournalEntry create: finished");
				logger.info("[FMCOMMAND] ppekk process");
				DownloadLicenseRunnable.validateLicense(this.eKasa, ppekk, fm);		
				ppekk.process(ppekkCommand);
				logger.info("[FMCOMMAND] JournalEntry confirmed");
				fm.confirmJournal(this.uuid);
				fm.setTransactionSuccesfull();
				fm.endTransaction();
				logger.info("[FMCOMMAND] DB Transaction finished");

				if (ppekk.getPrinter() instanceof AbstractPrinterInterface) {
					AbstractPrinterInterface p = (AbstractPrinterInterface) ppekk.getPrinter();
					// Resets the width to the normal receipt width, undoing the internal-receipt
					// width ParagonBegin sets for interny6.
					p.setCharPerRow(p.getCharPerRowReceipt());
					fm.setCharCount(p.getCharPerRowReceipt());
				}
				return status;

			} catch (EKasaResponseException e) {
				logger.error("EKasaException: "+e.getMessage(), e);
				// When PPEKK asks for a correction, the receipt is kept: the journal is confirmed,
				// the transaction is committed, and both error codes are recorded.
				if (ppekk.isNeedCorrection()) {
					fm.confirmJournal(this.uuid);
					fm.setTransactionSuccesfull();
					fm.endTransaction();
					fm.setLastSFSError(e.getResponseCode());
					fm.setLastPPEKKError(e.getErrorCode());
					fm.setDocumentSend(false);
					return SFSError.fromSFSCode(e.getResponseCode()).getInternalFmInternalCode();
				}
				// For response code -999997, up to three empty Correction requests are tried. On
				// the first success the journal is confirmed and 0 is returned. If all three fail,
				// the transaction ends unmarked, initFMDB runs, and the SFS code is mapped.
				if (e.getResponseCode() == -999997) {
					fm.setDocumentSend(false);
					boolean ok = false;
					// try the correction up to three times
					for (int i = 0; i < 3; i++) {
						try {
							ppekk.process(Correction.getInstance(""));
							ok = true;
							break;
						} catch (EKasaException e1) {
							ok = false;
						}
					}
					if (ok) {
						fm.confirmJournal(this.uuid);
						fm.setTransactionSuccesfull();
						fm.endTransaction();
						return status;
					} else {
						fm.endTransaction();
						Function.initFMDB(fm);
						fm.setLastSFSError(e.getResponseCode());
						fm.setLastPPEKKError(e.getErrorCode());
						return SFSError.fromSFSCode(e.getResponseCode()).getInternalFmInternalCode();
					}
				}
				// Other response errors keep the receipt only if it was already sent; otherwise it
				// is discarded and the error codes are stored. Either way the mapped SFS code is
				// returned.
				if (fm.getDocumentSent()) {
					fm.confirmJournal(this.uuid);
					fm.setTransactionSuccesfull();
					fm.endTransaction();
				} else {
					fm.endTransaction();
					Function.initFMDB(fm);
					fm.setLastSFSError(e.getResponseCode());
					fm.setLastPPEKKError(e.getErrorCode());
				}
				fm.setDocumentSend(false);
				return SFSError.fromSFSCode(e.getResponseCode()).getInternalFmInternalCode();
			} catch (EKasaException e) {
				logger.error("EKasaException: "+e.getMessage(), e);
				logger.info("UUID: "+this.uuid+"| DOKUMENT ODOSLANY: "+fm.getDocumentSent());
				// Even when a sent document is confirmed here, the lines below still end the
				// transaction, run Function.initFMDB and return -3.
				if (fm.getDocumentSent()) {
					fm.confirmJournal(this.uuid);
					fm.setTransactionSuccesfull();
					fm.endTransaction();
					fm.setDocumentSend(false);
				}
				fm.endTransaction();
				Function.initFMDB(fm);
				fm.setLastPPEKKError(e.getErrorCode());
				return -3;
			}

		} catch (FmStoreToDbException e) {
			// Database errors end the transaction, run Function.initFMDB, and return -2.
			fm.endTransaction();
			logger.fatal("Database error", e);
			Function.initFMDB(fm);
			return -2;
		}
	}

	@Override
	protected byte parseParams() {
		FmFiscalMemory fm = eKasa.getFm();
		// Only these four states may close a receipt; 10 and 20 match the states ParagonBegin sets
		// for the interny and vkladVyber types.
		switch (fm.getFmState()) {
			case 4:
			case 10:
			case 20:
			case 34:
				if (params.length != 2) {
					return Constant.FM_ERROR_PARAMETER_COUNT;
				}
				try {
					rowNumber = Integer.parseInt(params[0]);
					if (rowNumber < 0 || rowNumber > 9) {
						return Constant.FM_ERROR_BAD_PARAMETER;
					}
					graphicFooter = Integer.parseInt(params[1]);
					if (graphicFooter < 0 || graphicFooter > 20) {
						return Constant.FM_ERROR_BAD_PARAMETER;
					}
					// The time zone is checked only after both numbers pass their range checks.
					if (!Formatter.get().isOSTimeZoneCorrect()) {
						return SFSError.SFS_ERROR_TIME_ZONE.getInternalFmInternalCode();
					}
				} catch (NumberFormatException e) {
					return Constant.FM_ERROR_BAD_PARAMETER;
				}
				break;
			default:
				return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
		}
		return 0;
	}

}
