/*
 * Packs a reply made of status, error message, QR code, origin transaction ID and response text
 * into ByteRecords key/value bytes in UTF8, and reads it back. toBytes writes the fields under
 * fixed keys and parse reads them by the same keys. The byte constructor runs parse at once, so a
 * reply built that way has all its fields filled from the bytes. Equality compares all five
 * fields.
 */
package sk.renbelix.ekasask.chdu;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import sk.renbelix.ekasask.utils.Utility;
import sk.renbelix.ekasask.utils.ByteRecords;

/**
 * Reply envelope using the same ByteRecords key/value encoding as ReceiptRequest.
 */
public final class ChduResponse {

	/**
	 * These key strings are the wire names; toBytes and parse must use identical spellings, or
	 * fields will not round-trip.
	 */
	private static final String STATUS = "Status";
	private static final String ERROR_MESSAGE = "ErrorMessage";
	private static final String QR_CODE = "QrCode";
	private static final String ORIGIN_TRANSACTION_ID = "OriginTransactionId";
	private static final String RESPONSE = "Response";

	private String response;
	private int status;
	private String errorMessage;
	private String qrCode;
	private String originTransactionId;

	public ChduResponse(String response, int status, String errorMessage, String qrCode, String originTransactionId) {
		super();
		this.response = response;
		this.status = status;
		this.errorMessage = errorMessage;
		this.qrCode = qrCode;
		this.originTransactionId = originTransactionId;
	}

	/**
	 * Throws whatever parse throws, so a malformed status aborts construction.
	 */
	public ChduResponse(byte[] bytes) throws UnsupportedEncodingException {
		super();
		parse(bytes);
	}

	public final String getResponse() {
		return response;
	}

	public final void setResponse(String response) {
		this.response = response;
	}

	public final int getStatus() {
		return status;
	}

	public final void setStatus(int status) {
		this.status = status;
	}

	public final String getErrorMessage() {
		return errorMessage;
	}

	public final void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public final String getQrCode() {
		return qrCode;
	}

	public final void setQrCode(String qrCode) {
		this.qrCode = qrCode;
	}

	public final String getOriginTransactionId() {
		return originTransactionId;
	}

	public final void setOriginTransactionId(String originTransactionId) {
		this.originTransactionId = originTransactionId;
	}

	/**
	 * Status and Response are always written, while the error message, QR code and origin ID are
	 * written only when they are non-null. The status is written as decimal text, so a status of 0
	 * becomes "0".
	 */
	public final byte[] toBytes() throws UnsupportedEncodingException, IOException {
		var x = new ByteRecords("UTF8");
		x.put(STATUS, new StringBuilder().append(this.status).toString());
		if (this.errorMessage != null)
			x.put(ERROR_MESSAGE, this.errorMessage);
		if (this.qrCode != null)
			x.put(QR_CODE, this.qrCode);
		if (this.originTransactionId != null)
			x.put(ORIGIN_TRANSACTION_ID, this.originTransactionId);
		// A null response is written as an empty string, so after a round trip it comes back as ""
		// rather than null.
		x.put(RESPONSE, this.response == null ? "" : this.response);
		return x.toBytes();
	}

	/**
	 * This replaces every field of this object with the decoded values. The status must be decimal
	 * text that Integer.parseInt accepts, or a NumberFormatException is thrown.
	 */
	public final void parse(byte[] bytes) throws UnsupportedEncodingException {
		var x = new ByteRecords("UTF8");
		x.fromBytes(bytes);
		// Reading the status first means a bad status fails before any other field is overwritten.
		this.status = Integer.parseInt(x.getString(STATUS));
		this.errorMessage = x.getString(ERROR_MESSAGE);
		this.qrCode = x.getString(QR_CODE);
		this.response = x.getString(RESPONSE);
		this.originTransactionId = x.getString(ORIGIN_TRANSACTION_ID);
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;

		ChduResponse other = (ChduResponse) obj;
		if (Utility.equals(status, other.status) && 
			Utility.equals(response, other.response) 
				&& Utility.equals(errorMessage, other.errorMessage)
				&& Utility.equals(qrCode, other.qrCode)
				&& Utility.equals(originTransactionId, other.originTransactionId))
			return true;

		return false;
	}
}
