/*
 * Exception that carries a response code and message, and always passes the fixed code 20 to its
 * EKasaException parent.
 */
package sk.renbelix.ekasask.sfs;

import sk.renbelix.ekasask.EKasaException;

public class EKasaResponseException extends EKasaException {
	private long code;
	private String message;

	public EKasaResponseException(long code, String message) {
		super(20L);
		this.code = code;
		this.message = message;
	}

	public long getResponseCode() {
		return code;
	}

	public String getResponseMessage() {
		return message;
	}
}
