/*
 * Holds the outcome of a request, made up of a numeric status, an optional error message, QR code
 * and origin transaction id, and the response text. It converts these to and from a named-value
 * record built by ChduSerialize with UTF8 encoding. serialize always writes the status and
 * response and writes the other values only when non-null. deserialize reads each name back, and
 * the status entry must be present.
 */
package sk.renbelix.ekasask.chdu;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import sk.renbelix.ekasask.utils.ChduSerialize;
import sk.renbelix.ekasask.utils.Utility;

public class SfsDataResponse {
	/**
	 * Keys of the serialized record, shared by serialize and deserialize.
	 */
	private static final String PARAM_STATUS = "Status";
	private static final String PARAM_ERROR_MESSAGE = "ErrorMessage";
	private static final String PARAM_QRCODE = "QrCode";
	private static final String PARAM_ORIGIN_TRANSACTION_ID = "OriginTransactionId";
	private static final String PARAM_RESPONSE = "Response";

	private String response;

	private int status;

	private String errorMessage;

	private String qrCode;

	private String originTransactionId;

	public SfsDataResponse(String response, int status, String errorMessage, String qrCode, String originTransactionId) {
		this.response = response;
		this.status = status;
		this.errorMessage = errorMessage;
		this.qrCode = qrCode;
		this.originTransactionId = originTransactionId;
	}

	/**
	 * All fields come from the data.
	 */
	public SfsDataResponse(byte[] data) throws UnsupportedEncodingException {
		deserialize(data);
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getQrCode() {
		return qrCode;
	}

	public void setQrCode(String qrCode) {
		this.qrCode = qrCode;
	}

	public String getOriginTransactionId() {
		return originTransactionId;
	}

	public void setOriginTransactionId(String originTransactionId) {
		this.originTransactionId = originTransactionId;
	}

	public byte[] serialize() throws UnsupportedEncodingException, IOException {
		ChduSerialize chduFile = new ChduSerialize("UTF8");

		// The status is stored as decimal text, for example 200 becomes "200".
		chduFile.setValue(PARAM_STATUS, status + "");
		if (errorMessage != null) {
			chduFile.setValue(PARAM_ERROR_MESSAGE, errorMessage);
		}
		if (qrCode != null) {
			chduFile.setValue(PARAM_QRCODE, qrCode);
		}

		if (originTransactionId != null) {
			chduFile.setValue(PARAM_ORIGIN_TRANSACTION_ID, originTransactionId);
		}

		// A null response is stored as empty text rather than being left out, so the Response key
		// is always present.
		chduFile.setValue(PARAM_RESPONSE, response == null ? "" : response);
		

		return chduFile.getContent();
	}

	public void deserialize(byte[] data) throws UnsupportedEncodingException {
		ChduSerialize chduFile = new ChduSerialize("UTF8");

		chduFile.setContent(data);

		// The status must be present and numeric, otherwise Integer.parseInt throws
		// NumberFormatException.
		status = Integer.parseInt(chduFile.getString(PARAM_STATUS));
		errorMessage = chduFile.getString(PARAM_ERROR_MESSAGE);
		qrCode = chduFile.getString(PARAM_QRCODE);
		response = chduFile.getString(PARAM_RESPONSE);
		originTransactionId = chduFile.getString(PARAM_ORIGIN_TRANSACTION_ID);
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
		SfsDataResponse obj = (SfsDataResponse) o;
		// Equality compares all five values.
		if (Utility.equals(status, obj.status) && Utility.equals(response, obj.response)
				&& Utility.equals(errorMessage, obj.errorMessage) && Utility.equals(qrCode, obj.qrCode)
				&& Utility.equals(originTransactionId, obj.originTransactionId)) {
			return true;
		} else {
			return false;
		}
	}
}
