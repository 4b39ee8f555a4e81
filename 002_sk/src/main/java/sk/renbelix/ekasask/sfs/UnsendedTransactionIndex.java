/*
 * Builds a plain-text index of transactions. The constructor writes a header line naming the range
 * from 0 to the last transaction id. Each record delivered through the fetch-listener callback
 * then appends one pipe-delimited line. addData appends raw text at any point, and getData returns
 * everything accumulated so far.
 */
package sk.renbelix.ekasask.sfs;

import java.text.SimpleDateFormat;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKKSetup;
import sk.renbelix.ekasask.db.DbTransactionStatusFetchListenerInterface;
import sk.renbelix.ekasask.db.TransactionStatus;

public class UnsendedTransactionIndex implements DbTransactionStatusFetchListenerInterface  {

	private StringBuilder sb = new StringBuilder();
	private PPEKKSetup configuration;

	public UnsendedTransactionIndex(PPEKKSetup configuration, String lastTransactionId) throws EKasaException {
		try {
			this.configuration = configuration;
			// The header reads [INDEX:0-<lastTransactionId>] followed by a newline; a null id is
			// written as the text null.
			sb.append("[INDEX:0-");sb.append(lastTransactionId);sb.append("]");sb.append("\n");
		} catch (Exception e) {
			throw new EKasaException(13L,e);
		}
	}

	@Override
	public void onNextRecord(TransactionStatus transactionStatus) throws EKasaException {
		try {
			// A line holds the id, the status, the retry id (empty when null), the request type
			// shortage, and yyyyMM/receiptNumber. Each field is followed by a pipe, so every line
			// ends with a pipe before the newline. Any exception, such as a null creation date
			// reaching format, is wrapped in EKasaException with code 13.
			sb.append(transactionStatus.getTransactionId());sb.append("|");
			sb.append(transactionStatus.getStatus());sb.append("|");
			String retryTransactionId = transactionStatus.getRetryTransactionId();
			sb.append(retryTransactionId == null ? "" : retryTransactionId);sb.append("|");
			sb.append(transactionStatus.getRequestType().getShortage());sb.append("|");
			SimpleDateFormat sdf = new SimpleDateFormat ("yyyyMM");
			String pcd = new StringBuilder(sdf.format(transactionStatus.getCreationDate())).append("/").append(transactionStatus.getReceiptNumber()).toString();
			sb.append(pcd);sb.append("|");
			sb.append("\n");
		} catch (Exception e) {
			throw new EKasaException(13L,e);
		}
	}

	public void addData (String data) {
		sb.append(data);
	}

	public String getData () {
		return sb.toString();
	}
}
