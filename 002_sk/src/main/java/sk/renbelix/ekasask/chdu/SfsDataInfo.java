/*
 * Holds a numeric status, an optional retry transaction id, a one-character type and a pcd string,
 * and converts them to and from a pipe-separated US-ASCII record. serialize writes the four values
 * in the order status|retryTransactionId|type|pcd, and deserialize splits on the pipe and reads
 * them back in the same order. Trailing fields missing from the record keep defaults.
 */
package sk.renbelix.ekasask.chdu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;

import sk.renbelix.chdu.parameter.Transaction;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.utils.Utility;

public class SfsDataInfo {
	private int status;
	private String retryTransactionId;
	private char type;
	private String pcd;

	public SfsDataInfo(int status, String retryTransactionId, char type,
			String pcd) {

		this.retryTransactionId = retryTransactionId;
		this.status = status;
		this.type = type;
		this.pcd = pcd;
	}

	public SfsDataInfo(byte[] data) throws UnsupportedEncodingException,
			ParseException, EKasaException {
		deserialize(data);
	}

	public int getStatus() {
		return status;
	}

	public String getRetryTransactionId() {
		return retryTransactionId;
	}

	public char getType() {
		return type;
	}

	public String getPcd() {
		return pcd;
	}

	public byte[] serialize() throws UnsupportedEncodingException, IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		StringBuilder sb = new StringBuilder();
		sb.append(status);
		sb.append("|");
		// A null retry id is written as an empty field so type and pcd keep their positions;
		// deserialize turns an empty field back into null.
		sb.append(retryTransactionId == null ? "" : retryTransactionId);
		sb.append("|");
		sb.append(type);
		sb.append("|");
		sb.append(pcd);
		baos.write(sb.toString().getBytes("US-ASCII"));
		return baos.toByteArray();
	}

	public void deserialize(byte[] data) throws UnsupportedEncodingException,
			ParseException, EKasaException {
		// The pipe is escaped because split takes a regex. For example "0||R|123/1" gives ["0",
		// "", "R", "123/1"].
		String[] fields = (new String(data, "US-ASCII")).split("\\|");

		// Defaults are reset first so a short record such as "2" leaves no values from an earlier
		// deserialize on this object.
		retryTransactionId = null;
		type = ' ';
		pcd = "000000/0";

		// The first field is required and must be a decimal integer, otherwise Integer.parseInt
		// throws NumberFormatException.
		status = Integer.parseInt(fields[0]);

		if (fields.length > 1) {

			retryTransactionId = fields[1];

			try {
				if (retryTransactionId == null
						|| retryTransactionId.equals(""))
					retryTransactionId = null;
				else {
					// A non-empty id is replaced by the text Transaction.ID produces from it. Any
					// exception while parsing or formatting it makes the id null instead of
					// failing the whole record.
					Transaction.ID tId = new Transaction.ID(retryTransactionId);
					retryTransactionId = tId.format();
				}
			} catch (Exception e) {
				retryTransactionId = null;
			}

			if (fields.length > 2)
				type = fields[2].charAt(0);

			if (fields.length > 3)
				pcd = fields[3];
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null) {
			return false;
		}
		if (getClass() != o.getClass()) {
			return false;
		}
		SfsDataInfo obj = (SfsDataInfo) o;
		// Records count as equal when status, retry transaction id and type match, whatever their
		// pcd.
		if (Utility.equals(status, obj.status)
				&& Utility.equals(retryTransactionId,
						obj.retryTransactionId)
				&& Utility.equals(type, obj.type)) {
			return true;
		} else {
			return false;
		}
	}
}
