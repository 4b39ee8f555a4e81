package sk.renbelix.ekasask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import sk.renbelix.chdu.parameter.Transaction;
import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.chdu.CHDUState;
import sk.renbelix.ekasask.chdu.else_;
import sk.renbelix.ekasask.chdu.goto_;
import sk.renbelix.ekasask.command.CorrectHelper;
import sk.renbelix.ekasask.command.Correction;
import sk.renbelix.ekasask.command.ReceiptNumberInterface;
import sk.renbelix.ekasask.enumeration.EVENT_TYPE;
import sk.renbelix.ekasask.enumeration.PRINT_ALIGNMENT;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.enumeration.RESEND_STATUS;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;
import sk.renbelix.ekasask.printer.PrinterEsc;
import sk.renbelix.ekasask.sfs.EKasaResponseException;

public final class PPEKK {
	//Log
	public static Logger logger = LoggerManager.getLogger(PPEKK.class.getName());

	private static String do__4 = null;
	private static Map<Long, PPEKK> if__3 = new HashMap<>();
	private UUID for__3;
	private long int__2;
	// Listeners
	private List<PPEKKListener> new__2 = new ArrayList<>();
	private List<PPEKKChduListener> try__2 = new ArrayList<>();
	// Constants
	private root.const_.do_ byte__2;
	// CHDU
	private sk.renbelix.ekasask.chdu.do_ case__2;
	// Printer
	private AbstractPrinter char__2 = null;
	// SFS
	private sk.renbelix.ekasask.sfs.if_ else__2;
	// Info
	private sk.renbelix.chdu.parameter.if_ goto__2;
	// When set, the printer is not prepared before processing a correction
	private boolean break_ = false;

	// SFS Outbox
	private do_ const_ = new do_();

	//Expiration
	private CHDUState float_ = new CHDUState();
	private sk.renbelix.chdu.parameter.for_ super_ = null;

	/**
	 * Processes a correction command
	 * @param correction Correction command
	 * @throws IOException Print data exception
	 * @throws EKasaException SFS exception
	 */
	private void do__7(Correction correction) throws IOException, EKasaException {
		logger.debug("Command processing 'Correction'");

		synchronized(this) {
			if(char__2 == null) {
				throw new EKasaException(15L);
			}

			if(!break_) {
				do__19(char__2, case__2);
			}

			//Printer response
			PrinterEsc printerEsc;

			if((printerEsc = char__2.getPrinterConnectionStatus()) != null) {
				//Check if printer is responding

				byte[] printerResponse;

				// An empty reply to the status query means the printer did not answer; the
				// correction is aborted before anything is sent or stored.
				if((printerResponse = case__2.do__9(printerEsc.getEsc(), printerEsc.getResposneCount())).length == 0) {
					logger.debug("Printer not responding");

					throw new EKasaException(23L);
				}
			}

			//Wait until the CHDU is ready

			int timeout = 30;

			// Polls up to 30 times at 100 ms, so the CHDU gets about 3 seconds to become ready
			// before the call fails with code 23. An interrupt is only logged and the loop keeps
			// counting down.
			while(!case__2.byte__2()) {
				if(timeout == 0) {
					throw new EKasaException(23L);
				}

				try {
					Thread.sleep(100);
				} catch(InterruptedException interruptedException) {
					logger.debug("PPEKK.process", interruptedException);
				}

				timeout--;
			}

			//Correction processing

			String transactionID = case__2.new__2();
			if(byte__2.byte__2() == null) {
				throw new EKasaException(46L);
			}
			root.const_.do_.if_ correctionResponse = byte__2.byte__2();
			root.const_.new_ correction_transaction_status = correctionResponse.if__3;
			CorrectHelper eetAttempt;

			// When the status is not cached on the response object, it is read from the CHDU by
			// transaction ID and cached back, so later calls skip the lookup.
			if(correction_transaction_status == null) {
				correction_transaction_status = case__2.char__3(correctionResponse.do__4);
				if(correction_transaction_status == null) {
					throw new EKasaException(46L);
				}
				correctionResponse.if__3 = correction_transaction_status;
			}

			eetAttempt = new CorrectHelper(correction, correction_transaction_status);

			// Send document
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			logger.debug("eKasa document [gener receipt body for printing]'");
			//Receipt body
			int transactionSequenceID = eetAttempt.do__5(case__2.for__3, char__2, goto__2, getId(), baos, 0);
			byte[] pdfBodyContent = baos.toByteArray();
			// The stream is reset so the footer bytes are captured apart from the body bytes.
			baos.reset();
			logger.debug("eKasa document [gener receipt footer for printing]'");

			//Receipt footer
			transactionSequenceID = eetAttempt.do__7(case__2.for__3, char__2, goto__2, baos, transactionSequenceID);
			byte[] pdfFooterContent = baos.toByteArray();
			baos = new ByteArrayOutputStream();

			//Receipt data
			sk.renbelix.ekasask.printer.for_ printDocumentData = new sk.renbelix.ekasask.printer.for_(pdfBodyContent, pdfFooterContent, transactionSequenceID);

			// The document sent to SFS is body followed directly by footer, without the correction
			// details that are printed later.
			byte[] document = new byte[printDocumentData.do__4.length + printDocumentData.if__3.length];
			System.arraycopy(printDocumentData.do__4, 0, document, 0, printDocumentData.do__4.length);
			System.arraycopy(printDocumentData.if__3, 0, document, printDocumentData.do__4.length, printDocumentData.if__3.length);

			//Invoke Receipt data generation
			invokeEventDocumentSend(for__3, transactionID, correction_transaction_status.case__2, eetAttempt.getUUID(), 0, false, document, null, EVENT_TYPE.START);

			//Send to SFS
			sk.renbelix.ekasask.sfs.do_ sFsResponse = else__2.do__5(for__3, eetAttempt.getCorrectionTransactionStatus(), transactionID, eetAttempt, document);

			logger.debug("eKasa document [gener receipt body]'");
			// A non-zero code does not stop processing here; the response and status are still
			// stored in the CHDU before deciding whether to fail.
			if(sFsResponse.do__4 != 0) {
				logger.warn("eKasa document [SFS response error " + sFsResponse.do__4 + "]'");
			}

			PPEKKListener.ReceiptInfo responseDataInfo = new PPEKKListener.ReceiptInfo(sFsResponse.if__3, sFsResponse.for__3, sFsResponse.int__2, sFsResponse.new__2, sFsResponse.else__2, sFsResponse.goto__2);

			//Update SFS response
			sk.renbelix.chdu.parameter.int_ responseData = new sk.renbelix.chdu.parameter.int_(sFsResponse.byte__2, sFsResponse.do__4, sFsResponse.case__2, sFsResponse.new__2, sFsResponse.char__2);
			sk.renbelix.ekasask.chdu.new_ eet_response = new sk.renbelix.ekasask.chdu.new_(sk.renbelix.ekasask.chdu.new_.do_.SFS_RESPONSE, transactionID, responseData.try__2());
			case__2.do__10(eet_response);

			//Update SFS status
			else_ eet_status = new else_(sFsResponse.do__4, correction_transaction_status == null ? null : correction_transaction_status.int__2, eetAttempt.getCorrectionTransactionStatus().if__3 == goto_.do_.RECEIPT ? 'R' : 'L', sFsResponse.goto__2 + "/" + sFsResponse.else__2);
			eet_response = new sk.renbelix.ekasask.chdu.new_(sk.renbelix.ekasask.chdu.new_.do_.SFS_STATUS, transactionID, eet_status.new__2());
			case__2.do__10(eet_response);

			//Error other than timeout
			if(sFsResponse.do__4 != 0 && sFsResponse.do__4 != -999999) {
				invokeEventDocumentSend(for__3, transactionID, correction_transaction_status.case__2, eetAttempt.getUUID(), sFsResponse.do__4, false, document, responseDataInfo, EVENT_TYPE.ERROR);
				logger.error("eKasa document error [not OK, not TIMEOUT]'");

				throw new EKasaResponseException(sFsResponse.do__4, sFsResponse.case__2);
			}

			invokeEventDocumentSend(for__3, transactionID, correction_transaction_status.case__2, eetAttempt.getUUID(), sFsResponse.do__4, false, document, responseDataInfo, EVENT_TYPE.END);

			//Print document
			boolean doPrint = true;

			// Walks the chain of earlier transactions linked through try__2; if any of them
			// already has an LPT record, the document was printed before and is not printed again.
			if(correction_transaction_status != null && correctionResponse != null) {
				String receiptTransactionId = correctionResponse.if__3.try__2;

				while(receiptTransactionId != null) {
					root.const_.new_ receiptTransactionStatus = case__2.char__3(receiptTransactionId);

					//Check if Print by LPT has been done
					eet_response = case__2.do__11(sk.renbelix.ekasask.chdu.new_.do_.LPT, receiptTransactionId);
					if(eet_response != null) {
						doPrint = false;

						break;
					}

					receiptTransactionId = receiptTransactionStatus.try__2;
				}

				logger.debug("eKasa document [correction resend - print:" + doPrint + "]'");
			}

			if(doPrint) {
				logger.debug("eKasa document [preparing printing]'");

				//Default print settings
				ByteArrayOutputStream ppekkPrintData = new ByteArrayOutputStream();
				ppekkPrintData.write(char__2.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));

				//Offline receipt header
				if(sFsResponse.do__4 != 0x0000) {
					ppekkPrintData.write(Printer.alignText(char__2, Localization.getString("paragon.offline_receipt"), PRINT_ALIGNMENT.CENTER));
					ppekkPrintData.write(char__2.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
				}

				//Receipt body
				ppekkPrintData.write(printDocumentData.do__4);

				//Correction details
				eetAttempt.do__6(char__2, goto__2, ppekkPrintData, printDocumentData.for__3, sFsResponse.int__2, sFsResponse.for__3, sFsResponse.if__3, sFsResponse.new__2);

				//Receipt footer
				ppekkPrintData.write(printDocumentData.if__3);

				// Captured before the cut sequence is appended, so listeners receive the printable
				// data without the cut command, while the CHDU stores the version with it.
				byte[] printData = ppekkPrintData.toByteArray();

				if(eetAttempt.do__8()) {
					ppekkPrintData.write(char__2.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));
				}

				byte[] ppekkPrintDataWithCommands = ppekkPrintData.toByteArray();

				//Invoke printing by PPEKK
				do__11(for__3, transactionID, correction_transaction_status.case__2, eetAttempt, printData, document, responseDataInfo, EVENT_TYPE.START);

				//Store response for print
				eet_response = new sk.renbelix.ekasask.chdu.new_(sk.renbelix.ekasask.chdu.new_.do_.LPT, transactionID, ppekkPrintDataWithCommands);
				timeout = 30;

				// Unlike the first wait, running out of time here does not throw; the LPT record
				// is written even if the CHDU never reported ready.
				while(timeout > 0 && !case__2.byte__2()) {
					try {
						Thread.sleep(100);
					} catch(InterruptedException interruptedException) {
						logger.debug("PPEKK.process", interruptedException);
					}

					timeout--;
				}

				case__2.do__10(eet_response);

				//Invoke printing by PPEKK
				do__11(for__3, transactionID, correction_transaction_status.case__2, eetAttempt, printData, document, responseDataInfo, EVENT_TYPE.END);
			}

			// Only a fully accepted document restarts the outbox resend; offline receipts leave
			// its state unchanged.
			if(sFsResponse.do__4 == 0x0000) {
				const_.do__5(RESEND_STATUS.RUNNING);
			}
		}
	}

	/**
	 * Loads CHDU expiration dates from the CHDU
	 * @throws EKasaException Wrong data content
	 */
	private synchronized void for__3() throws EKasaException {
		try {
			byte[] chduExpirationData;

			// With no stored expiration data, the date is derived from the first successfully sent
			// receipt, or from now when there is none, then stored.
			if((chduExpirationData = case__2.goto__3()) == null) {
				//If there are sent receipts
				Transaction.ID transactionID = Transaction.ID.ID_0;

				while((transactionID = case__2.do__7(sk.renbelix.ekasask.chdu.new_.do_.SFS_RESPONSE, transactionID)) != null) {
					//If SFS status exists
					sk.renbelix.ekasask.chdu.new_ eet_response;
					if((eet_response = case__2.do__11(sk.renbelix.ekasask.chdu.new_.do_.SFS_STATUS, transactionID.format())) != null) {
						else_ eet_status = new else_(eet_response.if__3);
						if(eet_status.do__4 == 0) { //No error
							// The status text is built as "goto__2/else__2"; the part before the
							// slash is padded with "01" and parsed as yyyyMMdd, so it must hold a
							// year and month, e.g. "202401" gives the first day of that month.
							String getDate[] = eet_status.int__2.split("/");
							String date = getDate[0] + "01";

							SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
							// The period is the configured base plus a random share of the
							// configured variance, so each unit gets its own expiration inside
							// that range.
							super_ = new sk.renbelix.chdu.parameter.for_(false, sdf.parse(date), Configuration.getChduApproxExpirationPeriod() + (int)(Math.random() * Configuration.getChduApproxExpirationPeriodVariance()));
							case__2.do__14(super_.int__2());

							// Returns right after storing; the CHDUState dates are not set on this
							// path.
							return;
						}
					}
				}

				//Expiration counted from now
				super_ = new sk.renbelix.chdu.parameter.for_(false, new Date(), Configuration.getChduApproxExpirationPeriod() + (int)(Math.random() * Configuration.getChduApproxExpirationPeriodVariance()));
			}
			else {
				super_ = new sk.renbelix.chdu.parameter.for_(chduExpirationData);
			}

			//Dates
			float_.setChduInitializationDate(super_.if__3());
			float_.setChduExpirationDate(super_.for__3());
		} catch(EKasaException e) {
			throw e;
		} catch(Exception e) {
			throw new EKasaException(3L, e);
		}
	}

	/**
	 * Stores CHDU expiration date to the CHDU
	 * @throws EKasaException Error storing content
	 */
	private synchronized void int__2() throws EKasaException {
		try {
			case__2.do__14(super_.int__2());
		} catch(EKasaException e) {
			throw e;
		} catch(Exception e) {
			throw new EKasaException(3L, e);
		}
	}

	/**
	 * Updates expiration period in file as needed
	 * @param eetObject Receipt whose creation date is checked against the expiration date
	 * @throws EKasaException Error storing content
	 */
	private synchronized void do__8(ReceiptNumberInterface eetObject) throws EKasaException {
		// Only acts while the flag is not set and the receipt was created after the expiration
		// date; the new record keeps both dates, sets the flag, and is adopted only after the CHDU
		// write succeeds.
		if(!super_.do__4() && super_.for__3().before(eetObject.getCreateDate())) {
			sk.renbelix.chdu.parameter.for_ newChduExpiration = new sk.renbelix.chdu.parameter.for_(true, super_.if__3(), super_.for__3());

			try {
				case__2.do__14(newChduExpiration.int__2());
				super_ = newChduExpiration;
			} catch(IOException e) {
				throw new EKasaException(24L, e);
			}
		}
	}

	private synchronized void new__2() throws EKasaException {
		do__9(0);
	}
}
