/*
 * Builds a plain-text transaction log in a StringBuilder. The constructor writes an
 * [INDEX:0-<transactionId>] header line, and each onStatus callback adds one pipe-separated line
 * for a receipt. Callers read the whole text with getText. Any failure while appending is rethrown
 * as EKasaException with the general print error code.
 */
package sk.renbelix.ekasask.sfs;

import java.text.SimpleDateFormat;

import root.const_.ReceiptData;

import sk.renbelix.ekasask.EKasaException;

public final class TransactionLog implements root.const_.StatusListener {
	private sk.renbelix.chdu.parameter.ChduContext configuration;
	public StringBuilder log = new StringBuilder();

	public TransactionLog(sk.renbelix.chdu.parameter.ChduContext configuration, String transactionId) throws EKasaException {
		try {
			this.configuration = configuration;
			log.append("[INDEX:").append("0-").append(transactionId).append("]").append("\n");
		} catch (Exception e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	@Override
	public void onStatus(ReceiptData ds) throws EKasaException {
		try {
			// Line format: transactionId|status|retryTransactionId or empty|request type
			// code|yyyyMM/receiptNumber| followed by a newline.
			log.append(ds.transactionId);
			log.append("|");
			log.append(ds.status);
			log.append("|");
			String parentId = ds.retryTransactionId;
			log.append(parentId == null ? "" : parentId);
			log.append("|");
			log.append(ds.requestType.code);
			log.append("|");
			SimpleDateFormat df = new SimpleDateFormat("yyyyMM");

			log.append(df.format(ds.creationDate) + "/" + ds.receiptNumber);

			log.append("|");
			log.append("\n");
		} catch (Exception e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	public void appendText(String text) {
		log.append(text);
	}

	public String getText() {
		return log.toString();
	}

}
