/*
 * Builds a pipe-separated text listing of transaction status records in a StringBuilder. The
 * constructor writes an index header, each do__4 call appends one row, and getText returns
 * everything written so far.
 */
package sk.renbelix.ekasask.sfs;

import java.text.SimpleDateFormat;

import root.final_.new_;

import sk.renbelix.ekasask.EKasaException;

public final class TransactionStatusWriter implements root.final_.for_ {

	public StringBuilder buffer;
	private root.case_.if_ configuration;

	public TransactionStatusWriter(root.case_.if_ configuration, String indexes) throws EKasaException {
		try {

			buffer = new StringBuilder();
			this.configuration = configuration;

			// The header line has the form [INDEX:0-<indexes>] followed by LF.
			buffer.append("[INDEX:0-");
			buffer.append(indexes);
			buffer.append("]");
			buffer.append("\n");
		} catch (Exception ex) {
			throw new EKasaException(13L, ex);
		}
	}

	@Override
	public final void do__4(new_ transactionStatusData) throws EKasaException {
		try {
			buffer.append(transactionStatusData.int__2);
			buffer.append("|");
			buffer.append(transactionStatusData.new__2);
			buffer.append("|");
			String transactionId = transactionStatusData.try__2;
			buffer.append((transactionId == null) ? "" : transactionId);
			buffer.append("|");
			buffer.append(transactionStatusData.if__3.for__3);
			buffer.append("|");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
			// The last column joins long__2 formatted as yyyyMM, a slash and this_, as
			// yyyyMM/<this_>. Any exception is rethrown as EKasaException code 13, possibly after
			// part of the row was appended.
			String periodKey = (new StringBuilder(String.valueOf(sdf.format(transactionStatusData.long__2)))).append("/")
					.append(transactionStatusData.this_).toString();
			buffer.append(periodKey);
			buffer.append("|");
			buffer.append("\n");
		} catch (Exception ex) {
			throw new EKasaException(13L, ex);
		}
	}

	public final void append(String str) {
		buffer.append(str);
	}

	public final String getText() {
		return buffer.toString();
	}

}
