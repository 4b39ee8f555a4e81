/*
 * Holds the CHDU's answer to a request: a status code, an optional error message, QR code and
 * origin transaction id, and the response text. It converts these to and from the same keyed int_
 * byte form used for requests. toByteArray writes the fields with do__4 and returns the bytes from
 * do__6. The byte constructor calls parse, which loads the bytes with do__7 and reads each key
 * with do__8. parse is public, so it can also overwrite the fields of an existing instance.
 */
package sk.renbelix.ekasask.chdu;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import sk.renbelix.ekasask.utils.Utility;
import sk.renbelix.ekasask.utils.int_;

public final class ChduResponse{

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

	public ChduResponse(String response, int status, String errorMessage, String qrCode, String originTransactionId){
		this.response = response;
		this.status = status;
		this.errorMessage = errorMessage;
		this.qrCode = qrCode;
		this.originTransactionId = originTransactionId;
	}

	public ChduResponse(byte[] data) throws UnsupportedEncodingException{
		this.parse(data);
	}

	public final String getResponse(){
		return this.response;
	}

	public final void setResponse(String response){
		this.response = response;
	}

	public final int getStatus(){
		return this.status;
	}

	public final void setStatus(int status){
		this.status = status;
	}

	public final String getErrorMessage(){
		return this.errorMessage;
	}

	public final void setErrorMessage(String errorMessage){
		this.errorMessage = errorMessage;
	}

	public final String getQrCode(){
		return this.qrCode;
	}

	public final void setQrCode(String qrCode){
		this.qrCode = qrCode;
	}

	public final String getOriginTransactionId(){
		return this.originTransactionId;
	}

	public final void setOriginTransactionId(String originTransactionId){
		this.originTransactionId = originTransactionId;
	}

	public final byte[] toByteArray() throws UnsupportedEncodingException, IOException{
		int_ chduFile = new int_("UTF8");
		// Status is always written as decimal text, because parse requires a value for
		// Integer.parseInt.
		chduFile.do__4(ChduResponse.STATUS, status + "");

		if (errorMessage != null) {
			chduFile.do__4(ChduResponse.ERROR_MESSAGE, errorMessage);
		}
		if (qrCode != null) {
			chduFile.do__4(ChduResponse.QR_CODE, qrCode);
		}
		if (originTransactionId != null) {
			chduFile.do__4(ChduResponse.ORIGIN_TRANSACTION_ID, originTransactionId);
		}
		// Response is always written, a null one as the empty string, whereas the three fields
		// above are left out when null.
		chduFile.do__4(ChduResponse.RESPONSE, response == null ? "" : response);

		return chduFile.do__6();
	}

	public final void parse(final byte[] data) throws UnsupportedEncodingException{
		int_ chduFile = new int_("UTF8");
		chduFile.do__7(data);

		// The status must parse as a decimal int or NumberFormatException escapes the constructor;
		// the other four fields are stored exactly as do__8 returns them.
		this.status = Integer.parseInt(chduFile.do__8(ChduResponse.STATUS));
		this.errorMessage = chduFile.do__8(ChduResponse.ERROR_MESSAGE);
		this.qrCode = chduFile.do__8(ChduResponse.QR_CODE);
		this.response = chduFile.do__8(ChduResponse.RESPONSE);
		this.originTransactionId = chduFile.do__8(ChduResponse.ORIGIN_TRANSACTION_ID);
	}

	@Override
	public final boolean equals(final Object o){
		if (this == o) return true;
		if (null == o) return false;
		if (getClass() != o.getClass()) return false;

		ChduResponse obj = (ChduResponse) o;

		// All five fields take part in the comparison, each one through Utility.equals.
		if (!Utility.equals(this.status, obj.status)) return false;
		if (!Utility.equals(this.response, obj.response)) return false;
		if (!Utility.equals(this.errorMessage, obj.errorMessage)) return false;
		if (!Utility.equals(this.qrCode, obj.qrCode)) return false;
		if (!Utility.equals(this.originTransactionId, obj.originTransactionId)) return false;

		return true;
	}
}
