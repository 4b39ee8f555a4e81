/*
 * Holds a status code, a retry transaction ID, a one-character type and a pcd string as
 * pipe-separated US-ASCII text in the form status|retryId|type|pcd. Parsing takes only the status
 * as required and fills defaults for any missing trailing fields. The retry ID is normalized
 * through Transaction.ID when it can be parsed.
 */
package sk.renbelix.ekasask.chdu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;

import sk.renbelix.chdu.parameter.Transaction;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.utils.Utility;

public final class StatusResponse {

	public int status;
	String retryTransactionId;
	char type;
	public String pcd;
	
	public StatusResponse(int status, String retryTransactionId, char type, String pcd){
		this.retryTransactionId = retryTransactionId;
		this.status = status;
		this.type = type;
		this.pcd = pcd;
	}
	
	public StatusResponse(byte[] bytes) throws UnsupportedEncodingException, ParseException, EKasaException {
		super();
		parse(bytes);
	}

	public final int getStatus() {
		return status;
	}

	public final String getRetryTransactionId() {
		return retryTransactionId;
	}

	public final char getType() {
		return type;
	}

	public final String getPcd() {
		return pcd;
	}

	/**
	 * A null retry ID is written as an empty field, so the pipe positions stay fixed.
	 */
	public final byte[] toBytes() throws UnsupportedEncodingException, IOException {
		var byteArrayOS = new ByteArrayOutputStream();

		var row = new StringBuilder()
			.append(this.status)
			.append("|")
			.append(retryTransactionId == null ? "" : retryTransactionId)
			.append("|")
			.append(this.type)
			.append("|")
			.append(this.pcd);
		byteArrayOS.write(row.toString().getBytes("US-ASCII"));
			
		return byteArrayOS.toByteArray();
	}

	/**
	 * String.split drops trailing empty fields. So "5||R" gives status 5, a null retry ID (the
	 * field is empty), type 'R' and the default pcd "000000/0". A non-numeric first field throws
	 * NumberFormatException.
	 */
	private void parse(byte[] bytes) throws UnsupportedEncodingException, ParseException, EKasaException {
		var str = new String(bytes, "US-ASCII");
		String[] args = str.split("\\|");
		retryTransactionId = null;
		type = ' ';
		pcd = "000000/0";
		status = Integer.parseInt(args[0]);
		if (args.length > 1) {
			retryTransactionId = args[1];
			// Any failure while parsing or formatting the ID is swallowed and gives null, so a bad
			// retry ID never fails the whole parse.
			try {
				if (retryTransactionId != null && !retryTransactionId.equals("")) {
					// The ID is passed through Transaction.ID parsing and format, so the stored
					// text is the formatted form rather than the raw field.
					Transaction.ID tId = new Transaction.ID(this.retryTransactionId);
					retryTransactionId = tId.format();
				} else {
					retryTransactionId = null;
				}
			} catch (Exception e) {
				retryTransactionId = null;
			}
			if (args.length > 2) {
				type = args[2].charAt(0);
			}
			if (args.length > 3) {
				pcd = args[3];
			}
		}
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		
		StatusResponse other = (StatusResponse) obj;
		// Equality uses the status, the normalized retry ID and the type.
		if (Utility.equals(status, other.status) &&
			Utility.equals(retryTransactionId, other.retryTransactionId) &&
			Utility.equals(type, other.type))
			return true;
		
		return false;
	}
}
